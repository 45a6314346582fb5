package unnamed;

import java.lang.ref.WeakReference;

/** A handle on an object that does not keep it alive. */
public final class Handle {
    public final WeakReference<Object> target;

    public Handle(Object target) {
        this.target = new WeakReference<>(target);
    }
}
