package unnamed;

/** A pointer change at a position (two floats packed); consumed once a handler takes it. */
public final class InputChange {
    public final long position;
    public boolean consumed;

    public InputChange(long position) {
        this.position = position;
    }

    public void consume() {
        consumed = true;
    }
}
