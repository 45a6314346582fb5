package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.Deferred;

/**
 * Waits for a deferred value and hands it to a sink. execute is a suspending function: it returns
 * COROUTINE_SUSPENDED while the value is pending, and a SuspendContinuation carries its state until
 * it resumes.
 */
public final class SuspendingTask {
    public final Deferred<?> pending;

    public SuspendingTask(Deferred<?> pending) {
        this.pending = pending;
    }

    public Object execute(Object sink, Continuation<? super Unit> continuation) {
        SuspendContinuation frame;
        if (continuation instanceof SuspendContinuation && (((SuspendContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (SuspendContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new SuspendContinuation(this, continuation);
        }
        Object value;
        switch (frame.label) {
            case 0:
                frame.savedTask = this;
                frame.savedSink = (ValueSink) sink;
                frame.savedHandle = pending;
                frame.label = 1;
                value = pending.await(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return value;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(frame.result);
                value = frame.result;
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        frame.savedSink.emit(value);
        return Unit.INSTANCE;
    }
}
