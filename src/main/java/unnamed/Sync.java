package unnamed;

/** The observed-state entries of an observer, under one lock, and how many passes are still due. */
public final class Sync {
    public final Object lock = new Object();
    public boolean dispatching;
    public final ObjectVector entries = new ObjectVector();
    public int pendingChanges;

    /** Whether another pass is due; each call takes one. */
    public boolean hasPendingChanges() {
        synchronized (lock) {
            if (pendingChanges == 0) {
                return false;
            }
            pendingChanges--;
            return true;
        }
    }
}
