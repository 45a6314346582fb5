package unnamed;

/** An input session as its registry refers to it. */
public interface SessionRef {
}
