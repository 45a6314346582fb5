package unnamed;

import android.util.Log;

/** Logs a problem the caller steps over, such as an unknown property index. */
public final class PropertyIndexLogger {
    private static final String TAG = "unnamed";

    private PropertyIndexLogger() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void invalidIndex(String message) {
        Log.e(TAG, "invalid property index " + message);
    }

    public static void fail(String message) {
        Log.e(TAG, message);
    }
}
