package unnamed;

/**
 * One command of a vector path, such as 'M' (move to) or 'L' (line to), and its parameters.
 */
public final class PathNode {
    public char type;
    public float[] params;

    public PathNode(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    /** A deep copy: the parameters are copied too. */
    public PathNode(PathNode other) {
        this.type = other.type;
        this.params = other.params.clone();
    }
}
