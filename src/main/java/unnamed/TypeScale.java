package unnamed;

/** The size of body text, in sp, that the other text styles are scaled from. */
public final class TypeScale {
    public final int bodySize;

    public TypeScale(int bodySize) {
        this.bodySize = bodySize;
    }
}
