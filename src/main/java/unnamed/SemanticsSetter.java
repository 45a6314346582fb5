package unnamed;

/** Sets the content description that accessibility services read for a node. */
public final class SemanticsSetter {
    public final String label;
    public final int kind;

    public SemanticsSetter(String label, int kind) {
        this.label = label;
        this.kind = kind;
    }
}
