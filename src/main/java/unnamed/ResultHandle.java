package unnamed;

/** A result that is produced over time and holds resources until it is closed. */
public interface ResultHandle {
  boolean isFinished();

  void close();
}
