/*
 * Callbacks for the life of a request, identified by requestId and a media period: start,
 * progress, success with a result, error and cancel.
 */
package unnamed;

import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

public interface BatchEventListener {
	void onError(int requestId, MediaPeriodId period, Exception exception);

  void onSuccess(int requestId, MediaPeriodId period, BatchResult result);

  void onProgress(int requestId, MediaPeriodId period, int progress);

  void onCancel(int requestId, MediaPeriodId period);

  void onStart(int requestId, MediaPeriodId period);
}
