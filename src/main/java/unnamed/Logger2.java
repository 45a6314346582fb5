package unnamed;

import android.util.Log;

/** Logs a bad property index and lets the caller go on. */
public final class Logger2 {
  private Logger2() {
  }

  public static void invalidIndex(String index) {
    Log.e("unnamed", "Invalid property index " + index);
  }

  public static void fail(String index) {
    invalidIndex(index);
  }

  public static void error(String index) {
    invalidIndex(index);
  }
}
