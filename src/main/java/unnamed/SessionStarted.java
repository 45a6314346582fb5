package unnamed;

/** A listening session started. */
public class SessionStarted extends PlaybackEvent {
}
