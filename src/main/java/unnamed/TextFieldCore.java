package unnamed;

/** The base modifier of a text field. */
public final class TextFieldCore {
    private TextFieldCore() {
    }

    /** The caller's modifier followed by the field's shape. */
    public static ThemeConfig buildModifier(ThemeConfig modifier, boolean hasState, ColorSchemeHolder shape, ComposerImpl composer) {
        return modifier.then(shape);
    }
}
