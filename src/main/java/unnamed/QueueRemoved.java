package unnamed;

/** Inserted items were removed; item is the QueueInserted event it undoes. */
public class QueueRemoved extends PlaybackEvent {
  public final QueueInserted item;

  public QueueRemoved(QueueInserted item) {
    this.item = item;
  }
}
