package unnamed;

/** Callbacks of one result: progress started, failed, cancelled, or a new value. */
public interface Listener {
  void onStart(ResultHandle result);

  void onError(ResultHandle result);

  void onCancel(ResultHandle result);

  void onComplete(ResultHandle result);
}
