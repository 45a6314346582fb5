package unnamed;

/** The shape a text field is drawn in. */
public interface ColorSchemeHolder {
}
