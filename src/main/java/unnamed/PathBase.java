package unnamed;

/**
 * An element of a vector drawable's tree, such as a path or a group.
 */
public abstract class PathBase {
}
