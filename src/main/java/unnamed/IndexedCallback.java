package unnamed;

/**
 * Listener bound to one slot of a ResultSequence; the index decides which slot its events update.
 */
public final class IndexedCallback implements Listener {

    public final ResultSequence owner;
    public final int index;

    public IndexedCallback(ResultSequence structuredOperation, int i) {
        this.owner = structuredOperation;
        this.index = i;
    }

    @Override // unnamed.Listener
    public final void onStart(ResultHandle result) {
        // Only the first slot reports progress to the owner.
        if (this.index == 0) {
            this.owner.setProgress(((ValueResult) result).getValue());
        }
    }

    @Override // unnamed.Listener
    public final void onError(ResultHandle result) {
        ResultSequence.handleResult(this.owner, this.index, result);
    }

    @Override // unnamed.Listener
    public final void onCancel(ResultHandle result) {
    }

    @Override // unnamed.Listener
    public final void onComplete(ResultHandle result) {
        if (result.isFinished()) {
            ResultSequence structuredOperation = this.owner;
            int i = this.index;
            ValueResult result2 = (ValueResult) result;
            boolean isLast = result2.isLast();
            int i2;
            int min;
            synchronized (structuredOperation) {
                i2 = structuredOperation.currentIndex;
                // The current index moves back to i only if this result is still stored at i, and
                // either nothing is current or a last result arrives below the current index.
                // Otherwise min equals the old index and nothing is closed.
                min = result2 != structuredOperation.getResult(i) ? i2 : i == i2 ? i : (structuredOperation.getCurrent() == null || (isLast && i < structuredOperation.currentIndex)) ? structuredOperation.currentIndex = i : i2;
            }
            // Close the results between the old and the new current index.
            while (i2 > min) {
                ResultHandle resultAt = structuredOperation.getResultAt(i2);
                if (resultAt != null) {
                    resultAt.close();
                }
                i2--;
            }
            if (result2 == structuredOperation.getCurrent()) {
                structuredOperation.setCurrent(null, i == 0 && result2.isLast(), result2.data);
            }
            // The completion that brings the count to totalCount reports any stored error through
            // fail.
            if (structuredOperation.completedCount.incrementAndGet() == structuredOperation.totalCount) {
                Throwable th = structuredOperation.error;
                if (th != null) {
                    structuredOperation.fail(th, structuredOperation.errorDetail);
                    return;
                }
                return;
            }
            return;
        }
        // An unfinished result is forwarded only when it is the last one.
        if (((ValueResult) result).isLast()) {
            ResultSequence.handleResult(this.owner, this.index, result);
        }
    }
}
