/*
 * Carries one image-load status for a view on a surface and turns it into an event. The state
 * number selects the name through EventNames.forState, the code by narrowing it to short, and the
 * payload map's contents.
 */
package unnamed;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public final class ImageStatusEvent extends BaseEvent {
    public final int state;
    public final String errorMessage;
    public final String uri;
    public final int width;
    public final int height;
    public final int loadedBytes;
    public final int totalBytes;

    public ImageStatusEvent(int surfaceId, int viewId, int state) {
        // Only the state is given, so the message and URI are null and every size and byte count
        // is 0 in any payload built from it.
        this(surfaceId, viewId, state, null, null, 0, 0, 0, 0);
    }

    public ImageStatusEvent(int surfaceId, int viewId, int state, String errorMessage, String uri, int width, int height, int loadedBytes, int totalBytes) {
        super(surfaceId, viewId);
        this.state = state;
        this.errorMessage = errorMessage;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.loadedBytes = loadedBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public final String getName() {
        return EventNames.forState(this.state);
    }

    @Override
    public final short getCode() {
        return (short) this.state;
    }

    @Override
    public final WritableMap toWritableMap() {
        WritableMap event = Arguments.createMap();
        // State 2 nests the URI and dimensions under "source", state 1 adds "error" and state 5
        // adds byte progress; every other state returns an empty map.
        switch (this.state) {
            case 2: {
                WritableMap source = Arguments.createMap();
                source.putString("uri", this.uri);
                source.putDouble("width", this.width);
                source.putDouble("height", this.height);
                event.putMap("source", source);
                break;
            }
            case 1: {
                event.putString("error", this.errorMessage);
                break;
            }
            case 5: {
                event.putInt("loaded", this.loadedBytes);
                event.putInt("total", this.totalBytes);
                // Both counts are widened to double before dividing, so 512 of 2048 bytes gives
                // 0.25; with totalBytes 0 the result is Infinity or NaN, not an exception.
                event.putDouble("progress", (double) this.loadedBytes / this.totalBytes);
                break;
            }
        }
        return event;
    }
}
