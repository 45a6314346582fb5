package unnamed;

/** The player shows the session part of its state. */
public final class SessionVisible {
}
