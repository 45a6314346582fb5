package unnamed;

import android.animation.TimeInterpolator;

/** An animation from one value to another over a duration, after a delay, along an easing. */
public final class TweenSpec {
  public final int durationMs;
  public final int delayMs;
  public final TimeInterpolator easing;

  public TweenSpec(int durationMs, int delayMs, TimeInterpolator easing) {
    this.durationMs = durationMs;
    this.delayMs = delayMs;
    this.easing = easing;
  }
}
