package unnamed;

import com.facebook.react.uimanager.events.Event;

/** A view event that carries one int value, of the given kind. */
public final class IntValueEvent extends Event {
    public final int value;
    public final int kind;

    public IntValueEvent(int surfaceId, int viewTag, int value, int kind) {
        super(surfaceId, viewTag);
        this.value = value;
        this.kind = kind;
    }
}
