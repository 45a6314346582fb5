package unnamed;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Collects the interactions of an elevation node: it counts the ones in progress in active, marks
 * the node refreshing while any is, and starts its animations toward the new state.
 */
public final class RefreshCollector implements FlowCollector<Object> {
    public final ArrayList<Object> active;
    public final ElevationNode node;

    public RefreshCollector(ArrayList active, ElevationNode node, int kind) {
        this.active = active;
        this.node = node;
    }

    @Override
    public Object emit(Object interaction, Continuation<? super Unit> continuation) {
        if (Boolean.TRUE.equals(interaction)) {
            active.add(interaction);
        } else if (!active.isEmpty()) {
            active.remove(active.size() - 1);
        }
        node.refreshing = !active.isEmpty();
        node.startAnimations();
        return Unit.INSTANCE;
    }
}
