package unnamed;

/** An int that can be read and replaced. */
public final class IntState {
    private int value;

    public IntState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
