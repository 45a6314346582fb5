package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;

/**
 * A coroutine whose result goes to onCompleted and whose failure or cancellation goes to
 * handleChildException.
 */
public abstract class CoroutineBase extends AbstractCoroutine<Object> {
    protected CoroutineBase(CoroutineContext parentContext, boolean active) {
        super(parentContext, true, active);
    }

    @Override
    protected final void onCancelled(Throwable cause, boolean handled) {
        handleChildException(cause, handled);
    }

    public abstract void handleChildException(Throwable throwable, boolean handled);

    @Override
    public abstract void onCompleted(Object value);
}
