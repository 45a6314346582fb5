/*
 * Starts a toolbar job for its node on request, with at most one active job at a time.
 */
package unnamed;

import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class ToolbarRequester {
    public ToolbarNode fragment;
    public ToolbarState state = ToolbarState.Uninitialized;

    public final void request() {
        if (this.state == ToolbarState.Uninitialized) {
            Checks.check("ToolbarRequester is not initialized.");
        }
        ToolbarNode node = this.fragment;
        if (node != null && node.attached) {
            Job jobHandle = node.job;
            // A new job starts only if the node is attached, has no active job and a toolbar is
            // provided. UNDISPATCHED runs the job in the caller's thread until its first
            // suspension.
            if (jobHandle == null || !jobHandle.isActive()) {
                ToolbarHost toolbar = (ToolbarHost) NodeLocals.read(node, ToolbarKeys.TOOLBAR);
                if (toolbar != null) {
                    node.job = Coroutines.launch(node.coroutineContext(), null, CoroutineStart.UNDISPATCHED, new ToolbarJob(node, toolbar, null, 10), 1);
                }
            }
        }
    }
}
