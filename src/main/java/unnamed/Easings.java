/*
 * Holds one shared easing curve that starts and ends slowly and is fastest midway.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

/** Easing curves. */
public final class Easings {
  public static final TimeInterpolator STANDARD = new AccelerateDecelerateInterpolator();

  private Easings() {
  }
}
