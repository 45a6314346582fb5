package unnamed;

/** A sort key of a region: 1 is its start, 2 its duration. */
public final class RegionKey {
  public final int field;

  public RegionKey(int field) {
    this.field = field;
  }

  public long of(Bounds region) {
    return field == 1 ? region.start : region.duration;
  }
}
