package unnamed;

import kotlin.jvm.functions.Function1;

/** Receives events with the function it was given. */
public final class EventReceiver {
    private final Function1<ReceivedEvent, ?> receive;

    public EventReceiver(Function1<ReceivedEvent, ?> receive) {
        this.receive = receive;
    }

    public void receive(ReceivedEvent event) {
        receive.invoke(event);
    }
}
