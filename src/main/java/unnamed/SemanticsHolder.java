package unnamed;

/** The semantics state of a text field. */
public interface SemanticsHolder {
}
