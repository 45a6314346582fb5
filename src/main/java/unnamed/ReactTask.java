package unnamed;

/** The outcome of starting a React instance: a result, or the error it failed with. */
public final class ReactTask {
    private final Object result;
    public final Exception error;

    public ReactTask(Object result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isFaulted() {
        return error != null;
    }

    public Object getResult() {
        return result;
    }
}
