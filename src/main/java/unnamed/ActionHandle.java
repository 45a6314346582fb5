/*
 * Wraps a Runnable; each call to perform runs it once on the caller's thread.
 */
package unnamed;

/** An action to perform. */
public final class ActionHandle {
    private final Runnable action;

    public ActionHandle(Runnable action) {
        this.action = action;
    }

    public void perform() {
        action.run();
    }
}
