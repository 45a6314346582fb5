package unnamed;

/** The callback a text field reports its text layout to. */
public interface LayoutDirectionHolder {
}
