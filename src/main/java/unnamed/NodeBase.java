package unnamed;

/** Base of the modifier nodes that take part in layout. */
public abstract class NodeBase {
}
