package unnamed;

/** A request to transform part of a source: its owner, the source, the range and a tag. */
public final class TransformRequest {
    public final Object owner;
    public final RequestSource source;
    public final int start;
    public final int end;
    public final Object tag;

    public TransformRequest(Object owner, RequestSource source, int start, int end, Object tag) {
        this.owner = owner;
        this.source = source;
        this.start = start;
        this.end = end;
        this.tag = tag;
    }
}
