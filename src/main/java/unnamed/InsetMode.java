package unnamed;

/** Which edges a view's corner insets grow: none, top and bottom, or left and right. */
public enum InsetMode {
    NONE,
    VERTICAL,
    HORIZONTAL
}
