package unnamed;

/** Logs what a React host does: a method and a message, which may be null. */
public interface HostLogger {
    void log(String method, String message);
}
