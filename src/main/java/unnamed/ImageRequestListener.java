/*
 * Callbacks that trace an image request by id: submission, intermediate and final image results,
 * failure at either stage, and release.
 */
package unnamed;

import android.graphics.drawable.Animatable;

public interface ImageRequestListener {

  void onSubmit(Object id, String callerContext);

  void onFinalImageSet(
      String id,
      Object imageInfo,
      Animatable animatable);

  void onIntermediateImageSet(Object id, String imageInfo);

  void onIntermediateFailure(String id, Throwable throwable);

  void onFailure(String id, Throwable throwable);

  void onRelease(String id);
}
