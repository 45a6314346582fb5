package unnamed;

/** A node whose state is replaced by each update applied to it. */
public final class TransformNode {
    public Object currentState;

    public TransformNode(Object currentState) {
        this.currentState = currentState;
    }

    public void update(Object state, StateUpdate update) {
        currentState = update.apply.invoke(state);
    }
}
