package unnamed;

/** How a text field transforms the text it shows. */
public interface ModifierHolder {
}
