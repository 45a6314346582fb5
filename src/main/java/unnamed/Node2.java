package unnamed;

/** A node of a layout; dirty until it is measured again. */
public final class Node2 {
    public boolean dirty;
}
