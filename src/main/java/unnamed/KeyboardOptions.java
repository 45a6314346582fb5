package unnamed;

/** The keyboard a text field asks for. */
public interface KeyboardOptions {
}
