package unnamed;

/** A content lambda kept under the key of its call site, so recomposition finds it again. */
public final class LambdaHolder {
    public final int key;
    public final Object block;

    public LambdaHolder(int key, Object block) {
        this.key = key;
        this.block = block;
    }
}
