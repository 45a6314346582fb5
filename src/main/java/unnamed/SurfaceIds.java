package unnamed;

import com.facebook.react.bridge.ReactContext;

/** The React surface a context shows; -1 for a context that shows none. */
public final class SurfaceIds {
    private SurfaceIds() {
    }

    public static int surfaceIdOf(ReactContext context) {
        return -1;
    }
}
