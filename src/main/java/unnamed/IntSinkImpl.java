package unnamed;

/** Keeps the last int it was given. */
public final class IntSinkImpl implements IntSink {
    public int value;

    public void setInt(int value) {
        this.value = value;
    }
}
