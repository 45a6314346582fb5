package unnamed;

/** An event by its name and data. */
public final class ReceivedEvent {
    public final String name;
    public final Object data;

    public ReceivedEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
