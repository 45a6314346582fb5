package unnamed;

import java.util.HashMap;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * A node of a modifier chain. The layout that holds it marks it attached and provides the
 * composition locals it reads (see NodeLocals); its work runs in its own coroutine scope on the
 * main thread, made on first use.
 */
public abstract class ModifierNodeBase {
    public boolean attached;
    public final HashMap<Object, Object> locals = new HashMap<>();
    private CoroutineScope scope;

    public final CoroutineScope coroutineContext() {
        if (scope == null) {
            scope = CoroutineScopeKt.MainScope();
        }
        return scope;
    }
}
