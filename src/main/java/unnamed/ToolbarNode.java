package unnamed;

import kotlinx.coroutines.Job;

/**
 * The node a toolbar is requested for, and the job that shows its toolbar.
 */
public final class ToolbarNode extends ModifierNodeBase {
    public Job job;
}
