package unnamed;

/** Holds timed regions and answers which are active at a time and where the next change falls. */
public interface RegionResolver {
  /** Adds a region; true when it is active at timeUs. */
  boolean addRegion(Bounds region, long timeUs);

  /** The contents of the regions active at timeUs. */
  FrozenList getAdjustedRegions(long timeUs);

  long getNextBoundary(long timeUs);

  long getPreviousEnd(long timeUs);

  void removeEnded(long timeUs);

  void clear();
}
