package unnamed;

import androidx.media3.common.C;

/**
 * A content shown from start for duration microseconds (end is start plus duration), or a region of
 * a layout by its edges.
 */
public final class Bounds {
  public final Object content;
  public final long start;
  public final long duration;
  public final long end;
  public final float left;
  public final float top;
  public final float right;
  public final float bottom;

  public Bounds(Object content, long start, long duration) {
    this.content = content;
    this.start = start;
    this.duration = duration;
    this.end = start == C.TIME_UNSET || duration == C.TIME_UNSET
        ? C.TIME_UNSET : start + duration;
    this.left = this.top = this.right = this.bottom = 0f;
  }

  /** A region of a layout, by its edges. */
  public Bounds(float left, float top, float right, float bottom) {
    this.content = null;
    this.start = this.duration = this.end = 0L;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
}
