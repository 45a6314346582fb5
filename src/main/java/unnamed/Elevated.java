package unnamed;

/** A node that draws: whether what it draws covers everything behind it. */
public interface Elevated {
    boolean isOpaque();
}
