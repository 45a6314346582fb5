package unnamed;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The scroll state of a lazy layout: the pending scroll not applied yet, the layout shown (S), the
 * one prefetched ahead, and the prefetch work under way.
 */
public abstract class ScrollStateBase<S extends LayoutSnapshot> {
    public float pendingScroll;
    public final MutableStateFlow<Object> layoutInfo;
    public final boolean reversed;
    public S prefetched;
    public final MutableStateFlow<Object> remeasureTrigger = StateFlowKt.MutableStateFlow(null);
    public Tree prefetchHandle;
    public boolean canForward = true;
    public boolean canBackward = true;
    /** The scroll reported so far, in pixels. */
    public float scrolled;

    protected ScrollStateBase(S layout, boolean reversed) {
        this.layoutInfo = StateFlowKt.MutableStateFlow(layout);
        this.reversed = reversed;
    }

    public boolean canScrollForward() {
        return canForward;
    }

    public boolean canScrollBackward() {
        return canBackward;
    }

    /** Shows layout from now on; the scroll it took is no longer pending. */
    public void applyPosition(S layout, boolean reversed, boolean visibleItemsStayedTheSame) {
        pendingScroll -= layout.consumedScroll;
        layoutInfo.setValue(layout);
    }

    public void notifyScroll(float delta, S layout) {
        scrolled += delta;
    }

    @SuppressWarnings("unchecked")
    public S currentInfo() {
        return (S) layoutInfo.getValue();
    }
}
