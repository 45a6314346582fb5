package unnamed;

/** Inserted items were cleared; item is the QueueInserted event it undoes. */
public class QueueCleared extends PlaybackEvent {
  public final QueueInserted item;

  public QueueCleared(QueueInserted item) {
    this.item = item;
  }
}
