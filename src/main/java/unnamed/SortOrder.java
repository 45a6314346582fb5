package unnamed;

/** PRIMARY sorts ascending, SECONDARY descending. */
public enum SortOrder {
  PRIMARY,
  SECONDARY
}
