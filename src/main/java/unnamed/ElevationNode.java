/*
 * A node that drives animated values from its state. Construction delegates input handling to an
 * input node. onAttach starts an animation coroutine and, the first time only, builds the color
 * animation from overrides or the theme. refreshAsync collects the data source's state flow. The
 * fields enabled, expanded and refreshing feed the color choice, so they must be set before
 * onAttach for the first color to match them.
 */
package unnamed;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.Job;

public final class ElevationNode extends BaseNode implements Elevated {

    public boolean enabled;
    public boolean expanded;
    public boolean refreshing;
    public StateSource dataSource;
    public float startScale;
    public float endScale;
    public ContainerColors overrides;
    public Shape shape;
    public AnimatedValue animationSpec;
    public Job animationJob;
    public final AnimatedValue defaultSpec;
    public final InputHandlerNode inputNode;

    public ElevationNode(boolean enabled, boolean expanded, StateSource dataSource, ContainerColors overrides, Shape shape) {
        this.enabled = enabled;
        this.expanded = expanded;
        this.dataSource = dataSource;
        this.startScale = 2.0f;
        this.endScale = 1.0f;
        this.overrides = overrides;
        this.shape = shape;
        // refreshing is still false at this point, so the initial target is always 1.0f, whatever
        // enabled holds.
        this.defaultSpec = new AnimatedValue(new FloatSpec(this.refreshing && this.enabled ? 2.0f : 1.0f), Specs.LINEAR, null, 12);
        InputHandlerNode node = Coroutines.inputNode(new FunctionDispatcher(7, this));
        delegate(node);
        this.inputNode = node;
    }

    public static final Object refreshAsync(ElevationNode node, ContinuationImpl continuation) {
        node.refreshing = false;
        ArrayList active = new ArrayList();
        // refreshing is cleared before collecting. When collect suspends, the COROUTINE_SUSPENDED
        // marker is passed up so the caller resumes later; otherwise the collection has finished
        // and Unit is returned.
        Object result = node.dataSource.state().collect(new RefreshCollector(active, node, 6), continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final boolean isOpaque() {
        return false;
    }

    @Override
    public final void onAttach() {
        this.animationJob = Coroutines.launch(this.coroutineContext(), null, null, new AnimationRunner(this, null, 2), 3);
        // The color animation is built only on the first attach; later attaches keep it, so this
        // method does not reset it after overrides or the theme change.
        if (this.animationSpec == null) {
            long color = (this.overrides == null ? ColorResolver.resolve(((ThemeValue) NodeLocals.read(this, ThemeKeys.THEME_KEY)).colorScheme, (ElevationMode) NodeLocals.read(this, ElevationKeys.ELEVATION)) : this.overrides).resolveColor(this.enabled, this.expanded, this.refreshing);
            this.animationSpec = new AnimatedValue(new PackedColor(color), new SpecPair(AnimationEasing.DEFAULT, new SpecFactory(2, PackedColor.toSpec(color))), null, 12);
        }
    }

    public final void startAnimations() {
        Coroutines.launch(this.coroutineContext(), null, null, new AnimationRunner(this, null, 0), 3);
        Coroutines.launch(this.coroutineContext(), null, null, new AnimationRunner(this, null, 1), 3);
    }
}
