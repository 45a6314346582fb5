package unnamed;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

/** The channel a producing coroutine sends into, with no bound so that no value is dropped. */
public final class ProducerState {
    public final CoroutineBase owner;
    public final Channel<Object> channel = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
    public boolean closedWithCause;

    public ProducerState(CoroutineBase owner) {
        this.owner = owner;
    }
}
