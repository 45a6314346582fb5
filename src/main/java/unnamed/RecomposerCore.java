package unnamed;

import kotlinx.coroutines.Job;

/** A recomposer: its state, the job that runs it, and why it was closed. */
public final class RecomposerCore {
    public final Object stateLock = new Object();
    public Job runnerJob;
    public final StateHolder stateFlow = new StateHolder(RecomposerPhase.Idle);
    public Object workContinuation;
    public Throwable closeCause;
}
