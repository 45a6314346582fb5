package unnamed;

/** The text a text field shows and edits. */
public interface TextStyleHolder {
}
