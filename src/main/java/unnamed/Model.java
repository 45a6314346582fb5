package unnamed;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * An animated position: two points packed as two ints (x in the upper 32 bits), the fraction of the
 * way from start to end, and the source whose value offsets it.
 */
public final class Model {
    public final long startValue;
    public final long endValue;
    public float fraction;
    public final MutableStateFlow<Object> sourceState;

    public Model(long startValue, long endValue, Source source) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.sourceState = StateFlowKt.MutableStateFlow(source);
    }
}
