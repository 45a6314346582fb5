package unnamed;

import com.facebook.react.bridge.ReactContext;

/** A started React instance: its context, and whether it was made just now. */
public final class InstanceCreationResult {
    public final ReactContext reactContext;
    public final boolean isNewInstance;

    public InstanceCreationResult(ReactContext reactContext, boolean isNewInstance) {
        this.reactContext = reactContext;
        this.isNewInstance = isNewInstance;
    }
}
