package unnamed;

/**
 * Changed flags of a composable call: bit 0 forces it to run; from bit 1 on, three bits a
 * parameter, whose low two bits are 00 uncertain, 01 same, 10 different, 11 static.
 */
public final class ChangedFlagsKt {
  private ChangedFlagsKt() {
  }

  /** Marks the changed flags of controller stale, so they are worked out again. */
  public static void invalidateFlags(Controller controller) {
    controller.flagsInvalid = true;
  }

  /** For a restarted call: a parameter known to be the same can no longer be, so it is different. */
  public static int updateChangedFlags(int flags) {
    int result = flags & 1;
    for (int shift = 1; shift < 31; shift += 3) {
      int slot = flags >>> shift & 7;
      if ((slot & 3) == 1) {
        slot = slot & 4 | 2;
      }
      result |= slot << shift;
    }
    return result;
  }
}
