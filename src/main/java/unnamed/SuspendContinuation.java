/*
 * Saved state for resuming SuspendingTask.execute: label records the step reached, and the saved
 * fields hold values kept across suspension.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.Job;

public final class SuspendContinuation extends ContinuationImpl {
	public int label;
	public SuspendingTask savedTask;
	public ValueSink savedSink;
	public Job savedHandle;
	public Object result;
	public final SuspendingTask owner;

	public SuspendContinuation(SuspendingTask owner, Continuation completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object object) {
		this.result = object;
		// Sets the top bit of label and keeps the lower bits.
		this.label |= Integer.MIN_VALUE;
		return this.owner.execute(null, this);
	}
}
