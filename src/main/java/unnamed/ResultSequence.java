package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One result made from several results of falling quality, slot 0 the best. The best result that
 * has arrived is the current one; results below it are closed. Once every slot has completed, a
 * failure of slot 0 fails the whole sequence.
 */
public class ResultSequence {
  public final ResultHandle[] results;
  /** Slot of the current result; results.length while there is none. */
  public int currentIndex;
  public final AtomicInteger completedCount = new AtomicInteger();
  public final int totalCount;
  public Throwable error;
  public Object errorDetail;

  public Object progress;
  public Object value;
  public boolean finished;
  public Object extras;
  public Throwable failure;

  public ResultSequence(ResultHandle... results) {
    this.results = results.clone();
    this.totalCount = results.length;
    this.currentIndex = results.length;
  }

  /** A slot's result failed or ended without a value: it is dropped and closed. */
  public static void handleResult(ResultSequence sequence, int index, ResultHandle result) {
    synchronized (sequence) {
      if (sequence.results[index] == result) {
        sequence.results[index] = null;
      }
      if (index == 0) {
        sequence.error = new IllegalStateException("Result " + index + " failed");
        sequence.errorDetail = result instanceof ValueResult ? ((ValueResult) result).data : null;
      }
    }
    result.close();
    if (sequence.completedCount.incrementAndGet() == sequence.totalCount && sequence.error != null) {
      sequence.fail(sequence.error, sequence.errorDetail);
    }
  }

  public synchronized ResultHandle getResult(int index) {
    return index < results.length ? results[index] : null;
  }

  public synchronized ResultHandle getResultAt(int index) {
    return getResult(index);
  }

  public synchronized ResultHandle getCurrent() {
    return getResult(currentIndex);
  }

  public synchronized void setProgress(Object progress) {
    this.progress = progress;
  }

  /** A new current result arrived; last tells whether no better one can follow. */
  public synchronized void setCurrent(Object value, boolean last, Object extras) {
    this.value = value;
    this.finished = last;
    this.extras = extras;
  }

  public synchronized void fail(Throwable failure, Object extras) {
    this.failure = failure;
    this.extras = extras;
    this.finished = true;
  }
}
