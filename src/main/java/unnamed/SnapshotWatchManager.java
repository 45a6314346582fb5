package unnamed;

/** Watches the state objects a snapshot flow reads: one alone, or a set once there are several. */
public final class SnapshotWatchManager {
    public Subscription subscription;
    public WatchSet workingWatchSet;
    public Object workingSoleWatchedObject;
}
