package unnamed;

/** The node whose children a ChildBuilder lays out. */
public interface ParentNode {
}
