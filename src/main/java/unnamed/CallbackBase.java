package unnamed;

/** A callback that completes with a result. */
public class CallbackBase {
    public Object result;
    public boolean completed;

    public void complete(Object result) {
        this.result = result;
        this.completed = true;
    }
}
