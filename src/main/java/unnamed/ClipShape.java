package unnamed;

/** How a text field clips its content. */
public interface ClipShape {
}
