package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

/**
 * The coroutines of an elevation node. Kind 0 moves its elevation to the one of its state, kind 1
 * its colour (its own colours, or else its theme's for its elevation mode), and kind 2 collects its
 * interactions.
 */
public final class AnimationRunner implements Function2<Object, Object, Object> {
    public final ElevationNode node;
    public final int kind;

    public AnimationRunner(ElevationNode node, Object completion, int kind) {
        this.node = node;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        ElevationNode node = this.node;
        switch (kind) {
            case 0:
                node.defaultSpec.snapTo(new FloatSpec(node.refreshing && node.enabled ? node.startScale : node.endScale));
                return Unit.INSTANCE;
            case 1:
                if (node.animationSpec != null) {
                    ContainerColors colors = node.overrides != null ? node.overrides
                            : ColorResolver.resolve(((ThemeValue) NodeLocals.read(node, ThemeKeys.THEME_KEY)).colorScheme, (ElevationMode) NodeLocals.read(node, ElevationKeys.ELEVATION));
                    node.animationSpec.snapTo(new PackedColor(colors.resolveColor(node.enabled, node.expanded, node.refreshing)));
                }
                return Unit.INSTANCE;
            default:
                return ElevationNode.refreshAsync(node, new ContinuationImpl((Continuation) completion) {
                    @Override
                    protected Object invokeSuspend(Object result) {
                        ResultKt.throwOnFailure(result);
                        return Unit.INSTANCE;
                    }
                });
        }
    }
}
