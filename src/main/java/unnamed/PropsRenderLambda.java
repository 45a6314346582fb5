/*
 * Re-runs one of several composable calls with arguments captured at construction, each time it is
 * invoked with a composer. The kind field, fixed by the chosen constructor, selects the call, and
 * the four object slots are cast to that call's parameter types. Every path passes the stored
 * changedFlags through updateChangedFlags with bit 1 set, then returns Unit.INSTANCE. All fields
 * are final, so repeated invocations repeat the same call with the same values.
 */
package unnamed;

import expo.modules.ui.RangeSliderProps;
import expo.modules.ui.SliderProps;
import expo.modules.ui.SurfaceProps;
import expo.modules.ui.TooltipBoxViewProps;
import expo.modules.ui.VerticalSliderProps;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PropsRenderLambda implements Function2 {
    // Selects which composable call invoke() re-runs with the captured arguments.
    public final int kind;
    /**
     * The meaning of scope, first, second and third depends on kind; each switch case casts them
     * to the types its call expects.
     */
    public final Object scope;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Stored unchanged; invoke never writes it back, so each invocation starts from the same
     * value.
     */
    public final int changedFlags;

    /**
     * Fixes kind 2 and stores the modifier in third, because case 2 calls render on it with scope,
     * first and second as arguments.
     */
    public PropsRenderLambda(ComposeModifier third, Object scope, Object first, Object second, int changedFlags) {
        kind = 2;
        this.third = third;
        this.scope = scope;
        this.first = first;
        this.second = second;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object rawComposer, Object flags) {
        // Cases 0 through 6 are matched explicitly; any other kind, including values passed to the
        // general constructor, falls to the vertical slider branch.
        switch (kind) {
            case 0:
                {
                    Function0 supplier = (Function0) scope;
                    ThemeConfig theme = (ThemeConfig) first;
                    ModifierChain chain = (ModifierChain) second;
                    ComposeModifier modifier = (ComposeModifier) third;
                    // The flags argument is only cast and dereferenced: a non-Integer throws
                    // ClassCastException and null throws NullPointerException, and its value is
                    // never used.
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).getClass();
                    // Bit 1 is set before the update, so a stored changedFlags of 6 is passed to
                    // updateChangedFlags as 7.
                    ButtonKt.Button(supplier, theme, chain, modifier, composer, ChangedFlagsKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    Function0 supplier = (Function0) scope;
                    SliderColors colors = (SliderColors) first;
                    SliderState sliderState = (SliderState) second;
                    ComposeModifier modifier = (ComposeModifier) third;
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).getClass();
                    TextFieldKt.TextField(supplier, colors, sliderState, modifier, composer, ChangedFlagsKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    ComposeModifier modifier = (ComposeModifier) third;
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).getClass();
                    // Unlike the other cases, the update runs first and bit 1 is set on its
                    // result, so 6 becomes updateChangedFlags(6) | 1.
                    int changed = ChangedFlagsKt.updateChangedFlags(changedFlags) | 1;
                    // The modifier receives the scope and first two slots plus the same composer
                    // that was passed to this invoke.
                    modifier.render(this.scope, first, second, composer, changed);
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    ViewContext viewContext = (ViewContext) scope;
                    RangeSliderProps props = (RangeSliderProps) first;
                    Function1 onValueChange = (Function1) second;
                    Function1 onValueChangeFinished = (Function1) third;
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).intValue();
                    RangeSliderKt.RangeSlider(viewContext, props, onValueChange, onValueChangeFinished, composer, ChangedFlagsKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    ViewContext viewContext = (ViewContext) scope;
                    SliderProps props = (SliderProps) first;
                    Function1 onValueChange = (Function1) second;
                    Function1 onValueChangeFinished = (Function1) third;
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).intValue();
                    SliderKt.Slider(viewContext, props, onValueChange, onValueChangeFinished, composer, ChangedFlagsKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    // Reads its view context from first and its supplier from scope, matching the
                    // slot layout written by the kind 5 constructor.
                    ViewContext viewContext = (ViewContext) first;
                    SurfaceProps props = (SurfaceProps) second;
                    Function0 supplier = (Function0) scope;
                    Function1 content = (Function1) third;
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).intValue();
                    SurfaceKt.Surface(viewContext, props, supplier, content, composer, ChangedFlagsKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
            case 6:
                {
                    ViewContext viewContext = (ViewContext) scope;
                    TooltipBoxViewProps props = (TooltipBoxViewProps) first;
                    TooltipState state = (TooltipState) second;
                    TooltipState anchorState = (TooltipState) third;
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).intValue();
                    // Both tooltip states come from captured slots, so every invocation passes the
                    // same state objects.
                    ColorSchemeHolder.TooltipBox(viewContext, props, state, anchorState, composer, ChangedFlagsKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
            default:
                {
                    ViewContext viewContext = (ViewContext) scope;
                    VerticalSliderProps props = (VerticalSliderProps) first;
                    Function1 onValueChange = (Function1) second;
                    Function1 onValueChangeFinished = (Function1) third;
                    Composer composer = (Composer) rawComposer;
                    ((Integer) flags).intValue();
                    // Reached for kind 7 and for any other value outside 0 to 6.
                    VerticalSliderKt.VerticalSlider(viewContext, props, onValueChange, onValueChangeFinished, composer, ChangedFlagsKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Fixes kind 5 and stores the supplier in scope rather than first, so case 5 must unpack the
     * slots in that order.
     */
    public PropsRenderLambda(ViewContext viewContext, SurfaceProps props, Function0 scope, Function1 third, int changedFlags) {
        kind = 5;
        first = viewContext;
        second = props;
        this.scope = scope;
        this.third = third;
        this.changedFlags = changedFlags;
    }

    /**
     * The general constructor takes changedFlags as the third parameter and kind last; the caller
     * must pass a kind whose casts match the objects supplied.
     */
    public PropsRenderLambda(Object scope, Object first, int changedFlags, Object second, Object third, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.first = first;
        this.second = second;
        this.third = third;
        this.changedFlags = changedFlags;
    }
}
