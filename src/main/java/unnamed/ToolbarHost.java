package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Shows a toolbar for a node, as the layout provides it through ToolbarKeys.TOOLBAR. show is a
 * suspending function: it returns once the toolbar is done, or COROUTINE_SUSPENDED meanwhile.
 */
public interface ToolbarHost {
    Object show(ToolbarNode node, Continuation<? super Unit> continuation);
}
