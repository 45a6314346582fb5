package unnamed;

/** Runs composable content and keeps what it emits. */
public interface Composer {
}
