package unnamed;

/** Takes int values. */
public interface IntSink {
}
