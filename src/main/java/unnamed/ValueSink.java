package unnamed;

/**
 * Receives values one at a time.
 */
public interface ValueSink {
    void emit(Object value);
}
