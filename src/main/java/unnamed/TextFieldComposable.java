/*
 * Holds, unchanged, what a text field's decoration is drawn from: the interaction source, the
 * text, the holders and slot lambdas, two flags, the padding key, keyboard options, colours and
 * the content holder. The constructor only copies each argument into the field of the same name,
 * with no checks, so a null argument stays null in its field.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

/** The decoration of a text field: its slots and the state they are drawn in. */
public final class TextFieldComposable {
    public final InteractionSource interactionSource;
    public final TextStyleHolder text;
    public final ColorSchemeHolder shape;
    public final ModifierHolder transformation;
    public final SemanticsHolder state;
    /**
     * Leading and trailing slots are raw Function2 values, so the types of their two arguments and
     * result are not checked here.
     */
    public final Function2 leadingContent;
    public final Function2 trailingContent;
    /**
     * The flags are stored as given and read by whatever draws the decoration.
     */
    public final boolean enabled;
    public final boolean showIcon;
    public final Key contentPadding;
    public final KeyboardOptions keyboardOptions;
    public final ContainerColors colors;
    public final LambdaHolder content;

    public TextFieldComposable(InteractionSource interactionSource, TextStyleHolder text, ColorSchemeHolder shape, ModifierHolder transformation, SemanticsHolder state, Function2 leadingContent, Function2 trailingContent, boolean enabled, boolean showIcon, Key contentPadding, KeyboardOptions keyboardOptions, ContainerColors colors, LambdaHolder content) {
        this.interactionSource = interactionSource;
        this.text = text;
        this.shape = shape;
        this.transformation = transformation;
        this.state = state;
        this.leadingContent = leadingContent;
        this.trailingContent = trailingContent;
        this.enabled = enabled;
        this.showIcon = showIcon;
        this.contentPadding = contentPadding;
        this.keyboardOptions = keyboardOptions;
        this.colors = colors;
        this.content = content;
    }
}
