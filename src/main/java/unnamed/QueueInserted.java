package unnamed;

/** Items were inserted into the queue. */
public class QueueInserted extends PlaybackEvent {
}
