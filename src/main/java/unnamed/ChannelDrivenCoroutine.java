/*
 * Feeds a coroutine's outcome into its ProducerState channel: completion values are offered as is,
 * cancellations are offered wrapped in CancelledValue, and other failures close the channel.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public final class ChannelDrivenCoroutine extends CoroutineBase {
    public final ProducerState state = new ProducerState(this);

    public ChannelDrivenCoroutine(CoroutineContext parentContext) {
        super(parentContext, true);
    }

    @Override
    public final void handleChildException(Throwable throwable, boolean handled) {
        if (throwable instanceof CancellationException) {
            this.state.channel.offer(new CancelledValue((CancellationException)throwable));
        } else if (this.state.channel.close(throwable)) {
            this.state.closedWithCause = true;
        }
    }

    @Override
    public final void onCompleted(Object value) {
        this.state.channel.offer(value);
    }
}
