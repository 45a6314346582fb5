/*
 * Gives EventTargetBase typed arguments: the React event dispatcher, the React context and the
 * view tag, all passed through unchanged.
 */
package unnamed;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

/** The event target of an EventEmitterView. */
public final class EventTarget extends EventTargetBase {
    public EventTarget(EventDispatcher dispatcher, ReactContext context, int viewTag) {
        super(dispatcher, context, viewTag);
    }
}
