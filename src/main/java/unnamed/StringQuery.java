package unnamed;

import java.util.Locale;

/**
 * A text query. Its normal form is trimmed, lower case, with runs of white space made one space,
 * so that queries typed differently compare equal.
 */
public final class StringQuery {
    public final String text;

    public StringQuery(String text) {
        this.text = text;
    }

    public StringQuery normalize() {
        return new StringQuery(text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringQuery && ((StringQuery) other).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
