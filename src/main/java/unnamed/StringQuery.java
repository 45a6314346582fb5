package unnamed;

/** A query given as text. */
public final class StringQuery {
    public final String text;

    public StringQuery(String text) {
        this.text = text;
    }

    /** The same query without surrounding white space. */
    public StringQuery normalize() {
        return new StringQuery(text.trim());
    }
}
