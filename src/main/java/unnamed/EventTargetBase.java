package unnamed;

/** Where a view's events go: the dispatcher, the React context and the view's tag. */
public class EventTargetBase {
    public final Object dispatcher;
    public final Object context;
    public final int viewTag;

    public EventTargetBase(Object dispatcher, Object context, int viewTag) {
        this.dispatcher = dispatcher;
        this.context = context;
        this.viewTag = viewTag;
    }
}
