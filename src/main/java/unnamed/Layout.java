package unnamed;

/** Layout direction. */
public enum Layout {
  Ltr,
  Rtl
}
