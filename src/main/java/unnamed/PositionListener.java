package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Tells its callbacks that a layout was positioned, on the dispatch scheduled for it. */
public final class PositionListener {
    public Object scheduledDispatch;
    public final List<Runnable> callbacks = new ArrayList<>();

    public void dispatchOnPositioned() {
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
