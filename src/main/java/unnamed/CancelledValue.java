package unnamed;

import java.util.concurrent.CancellationException;

/** Stands in a channel for the cancellation of the coroutine that fed it. */
public final class CancelledValue {
    public final CancellationException cause;

    public CancelledValue(CancellationException cause) {
        this.cause = cause;
    }
}
