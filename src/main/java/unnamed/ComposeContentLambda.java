/*
 * A Compose content function that stores a text field's settings and builds the field when
 * invoked. If the composer lets the group run, invoke assembles a modifier from modifier, the
 * presence of state, and shape. It adds a semantics label when showIcon is set, applies sizeIn,
 * and picks the container color. It then wraps the inner content and a TextFieldComposable and
 * passes everything to TextFieldLayout.layout; otherwise it skips to the group end.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposeContentLambda implements Function2 {

    /**
     * Every field is set once in the constructor and read again on each invoke.
     */
    public final ThemeConfig modifier;
    public final SemanticsHolder state;
    public final ColorSchemeHolder shape;
    public final boolean showIcon;
    public final ContainerColors colors;
    public final TextStyleHolder typography;
    public final boolean enabled;
    public final ModifierHolder textStyle;
    public final InteractionSource interactionSource;
    public final Key contentPadding;
    public final Function2 leadingContent;
    public final Function2 trailingContent;
    public final KeyboardOptions elevation;
    public final BorderSpec border;
    public final ScrollStateHolder scrollState;
    public final ClipShape clip;
    public final LayoutDirectionHolder layoutDirection;
    public final Shape semantics;

    public ComposeContentLambda(ThemeConfig modifier, SemanticsHolder state, ColorSchemeHolder shape,
                         boolean showIcon, ContainerColors colors, TextStyleHolder typography,
                         boolean enabled, ModifierHolder textStyle, InteractionSource interactionSource, Key contentPadding,
                         Function2 leadingContent, Function2 trailingContent, KeyboardOptions elevation, BorderSpec border, ScrollStateHolder scrollState, ClipShape clip, LayoutDirectionHolder layoutDirection, Shape semantics) {
        this.modifier = modifier;
        this.state = state;
        this.shape = shape;
        this.showIcon = showIcon;
        this.colors = colors;
        this.typography = typography;
        this.enabled = enabled;
        this.textStyle = textStyle;
        this.interactionSource = interactionSource;
        this.contentPadding = contentPadding;
        this.leadingContent = leadingContent;
        this.trailingContent = trailingContent;
        this.elevation = elevation;
        this.border = border;
        this.scrollState = scrollState;
        this.clip = clip;
        this.layoutDirection = layoutDirection;
        this.semantics = semantics;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int changed = (Integer) changedArg;
        // execute is false only when the low two bits of changed are exactly 2, and bit 0 becomes
        // the group flag. Example: changed 2 gives execute false and group 0; changed 7 gives
        // execute true and group 1.
        boolean execute = (changed & 3) != 2;
        int group = changed & 1;

        ComposerImpl composerImpl = (ComposerImpl)composer;

        // When shouldExecute declines, skipToGroupEnd keeps the composer's group structure intact
        // without rebuilding anything.
        if (composerImpl.shouldExecute(group, execute)) {
            SemanticsHolder state = this.state;
            // Only whether state is non-null reaches buildModifier; state itself goes to
            // TextFieldComposable.
            boolean hasState = state == null ? false : true;
            ThemeConfig fieldModifier = TextFieldCore
                    .buildModifier(this.modifier, hasState, this.shape, composerImpl);
            // The label is loaded on every run but reaches the field only through the semantics
            // setter below.
            String label = StringResources.stringResource(composerImpl, 2131820653);

            boolean showIcon = this.showIcon;
            if (showIcon) {
                fieldModifier = SemanticsModifiers.semantics(fieldModifier, false, new SemanticsSetter(label, 27));
            }

            fieldModifier = SizeModifiers.sizeIn(fieldModifier, 280.0F, 56.0F);
            ContainerColors colors = this.colors;
            // Example: showIcon true selects colors.activeColor and false selects
            // colors.inactiveColor.
            long containerColor = showIcon ? colors.activeColor : colors.inactiveColor;
            ComposeColor color = new ComposeColor(containerColor);
            boolean enabled = this.enabled;
            Key contentPadding = this.contentPadding;
            Shape semantics = this.semantics;
            LambdaHolder contentLambda =
                    ComposableLambdas.composableLambda(-98391231, new ContentLambda(enabled, showIcon, contentPadding, colors, semantics, 0), composerImpl);

            InteractionSource interactionSource = this.interactionSource;
            TextStyleHolder typography = this.typography;
            ModifierHolder textStyle = this.textStyle;
            Function2 leadingContent = this.leadingContent;
            Function2 trailingContent = this.trailingContent;
            KeyboardOptions elevation = this.elevation;

            // shape here is the field, since no local of that name exists.
            TextFieldComposable content = new TextFieldComposable(interactionSource, typography, shape, textStyle, state, leadingContent, trailingContent, enabled, showIcon, contentPadding, elevation, colors, contentLambda);
            BorderSpec border = this.border;
            ScrollStateHolder scrollState = this.scrollState;
            ClipShape clip = this.clip;
            LayoutDirectionHolder layoutDirection = this.layoutDirection;
            // fieldModifier now carries the semantics and sizing added above; contentLambda
            // reaches the layout only inside content.
            TextFieldLayout.layout(typography, fieldModifier, enabled, border, scrollState, clip, null, textStyle, contentPadding, color, interactionSource, content, layoutDirection, composerImpl, 0, 0, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }
}
