package unnamed;

/** The border a text field draws. */
public interface BorderSpec {
}
