package unnamed;

/** The outcome a BatchEventListener receives when a request succeeds. */
public interface BatchResult {
}
