package unnamed;

import kotlinx.coroutines.flow.Flow;

/** A source of interactions: a flow of true when one starts and false when one ends. */
public interface StateSource {
    Flow state();
}
