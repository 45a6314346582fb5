package unnamed;

/**
 * Listener bound to one slot of a ResultSequence; the index decides which slot its events update.
 */
public final class IndexedCallback implements Listener {

    public final ResultSequence owner;
    public final int index;

    public IndexedCallback(ResultSequence owner, int index) {
        this.owner = owner;
        this.index = index;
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
            ValueResult valueResult = (ValueResult) result;
            boolean isLast = valueResult.isLast();
            int oldIndex;
            int min;
            synchronized (owner) {
                oldIndex = owner.currentIndex;
                // The current index moves back to index only if this result is still stored there, and
                // either nothing is current or a last result arrives below the current index.
                // Otherwise min equals the old index and nothing is closed.
                min = valueResult != owner.getResult(index) ? oldIndex : index == oldIndex ? index : (owner.getCurrent() == null || (isLast && index < owner.currentIndex)) ? owner.currentIndex = index : oldIndex;
            }
            // Close the results between the old and the new current index.
            while (oldIndex > min) {
                ResultHandle resultAt = owner.getResultAt(oldIndex);
                if (resultAt != null) {
                    resultAt.close();
                }
                oldIndex--;
            }
            if (valueResult == owner.getCurrent()) {
                owner.setCurrent(null, index == 0 && valueResult.isLast(), valueResult.data);
            }
            // The completion that brings the count to totalCount reports any stored error through
            // fail.
            if (owner.completedCount.incrementAndGet() == owner.totalCount) {
                Throwable error = owner.error;
                if (error != null) {
                    owner.fail(error, owner.errorDetail);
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
