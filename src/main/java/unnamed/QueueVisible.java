package unnamed;

/** The player shows the queue part of its state. */
public final class QueueVisible {
}
