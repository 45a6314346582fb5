/*
 * A lifecycle owner backed by its own public registry, so outside code moves it through its
 * states.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/** Something with a lifecycle of its own. */
public final class Owner implements LifecycleOwner {
    public final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
