package unnamed;

/** A result with a value so far: its progress, whether the value is the last one, and its data. */
public class ValueResult implements ResultHandle {
  public Object data;
  public float progress;
  public boolean finished;
  public boolean last;
  public boolean closed;

  public ValueResult(Object data) {
    this.data = data;
  }

  /** The progress, from 0 to 1. */
  public Object getValue() {
    return progress;
  }

  public boolean isLast() {
    return last;
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  @Override
  public void close() {
    closed = true;
  }
}
