package unnamed;

/**
 * The text field node that layout emits into the composer. No text is measured or drawn here:
 * the node keeps what a renderer needs to draw the field.
 */
public final class TextFieldLayout {
    public final ThemeConfig modifier;
    public final boolean enabled;
    public final ComposeColor containerColor;
    public final TextFieldComposable decoration;

    private TextFieldLayout(ThemeConfig modifier, boolean enabled, ComposeColor containerColor, TextFieldComposable decoration) {
        this.modifier = modifier;
        this.enabled = enabled;
        this.containerColor = containerColor;
        this.decoration = decoration;
    }

    public static void layout(TextStyleHolder text, ThemeConfig modifier, boolean enabled, BorderSpec border, ScrollStateHolder scrollState, ClipShape clip, Object visualTransformation, ModifierHolder transformation, Key contentPadding, ComposeColor containerColor, InteractionSource interactionSource, TextFieldComposable decoration, LayoutDirectionHolder onTextLayout, ComposerImpl composer, int changed, int changed1, int defaults) {
        composer.nodes.add(new TextFieldLayout(modifier, enabled, containerColor, decoration));
    }
}
