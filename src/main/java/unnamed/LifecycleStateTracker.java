package unnamed;

/** The lifecycle state of a React host, and the HostLogger its changes are logged to. */
public final class LifecycleStateTracker {
    public Object state;
    public final Object logger;

    public LifecycleStateTracker(Object state, Object logger) {
        this.state = state;
        this.logger = logger;
    }
}
