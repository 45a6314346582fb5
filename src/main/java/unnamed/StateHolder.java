package unnamed;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Holds a state flow, and moves it to a new state. */
public final class StateHolder {
    public final MutableStateFlow<Object> state;

    public StateHolder(Object initial) {
        this.state = StateFlowKt.MutableStateFlow(initial);
    }

    /** Sets value when expected is null or is the current value. */
    public void updateState(Object expected, Object value) {
        if (expected == null) {
            state.setValue(value);
        } else {
            state.compareAndSet(expected, value);
        }
    }
}
