package unnamed;

/** The text a transform request works on. */
public final class RequestSource {
    public final CharSequence text;

    public RequestSource(CharSequence text) {
        this.text = text;
    }
}
