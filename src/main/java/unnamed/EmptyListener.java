/*
 * Implements the five session callbacks as no-ops, so subclasses override only the events they
 * handle.
 */
package unnamed;

public abstract class EmptyListener implements SessionCallback {

    @Override
    public void onSessionStarted(Session session) {
    }

    @Override
    public void onSessionEnded() {
    }

    @Override
    public void onSessionPaused(Session session) {
    }

    @Override
    public void onFlush() {
    }

    @Override
    public void onSessionResumed(Session session) {
    }
}
