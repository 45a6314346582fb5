package unnamed;

/** A content shown from start for duration microseconds; end is start plus duration. */
public final class Bounds {
  public final Object content;
  public final long start;
  public final long duration;
  public final long end;

  public Bounds(Object content, long start, long duration) {
    this.content = content;
    this.start = start;
    this.duration = duration;
    this.end = start == -9223372036854775807L || duration == -9223372036854775807L
        ? -9223372036854775807L : start + duration;
  }
}
