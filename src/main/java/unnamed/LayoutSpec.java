package unnamed;

/** How a parent lays out its children. */
public interface LayoutSpec {
}
