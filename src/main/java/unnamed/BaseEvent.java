package unnamed;

import com.facebook.react.bridge.WritableMap;

/** An event of a native view, sent to JS under its name with its payload map. */
public abstract class BaseEvent {
  public final int surfaceId;
  public final int viewTag;

  protected BaseEvent(int surfaceId, int viewTag) {
    this.surfaceId = surfaceId;
    this.viewTag = viewTag;
  }

  public abstract String getName();

  public abstract short getCode();

  public abstract WritableMap toWritableMap();
}
