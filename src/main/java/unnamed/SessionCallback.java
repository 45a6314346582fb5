package unnamed;

/** Told when a session starts, pauses, resumes, flushes and ends. */
public interface SessionCallback {
    void onSessionStarted(Session session);

    void onSessionEnded();

    void onSessionPaused(Session session);

    void onFlush();

    void onSessionResumed(Session session);
}
