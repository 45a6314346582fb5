package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * The coroutine body that shows a node's toolbar (kind 10, the one kind there is).
 */
public final class ToolbarJob implements Function2<Object, Continuation<? super Unit>, Object> {
    public final ToolbarNode node;
    public final ToolbarHost toolbar;
    public final int kind;

    public ToolbarJob(ToolbarNode node, ToolbarHost toolbar, Object unused, int kind) {
        this.node = node;
        this.toolbar = toolbar;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super Unit> continuation) {
        return toolbar.show(node, continuation);
    }
}
