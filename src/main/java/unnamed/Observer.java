package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Follows the lifecycle of its owner: keeps the last event and stops when the owner is destroyed. */
public final class Observer implements LifecycleEventObserver {
    public final LifecycleOwner owner;
    public Lifecycle.Event lastEvent;

    public Observer(int kind, LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        lastEvent = event;
        if (event == Lifecycle.Event.ON_DESTROY) {
            owner.getLifecycle().removeObserver(this);
        }
    }
}
