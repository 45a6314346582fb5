package unnamed;

/** The state a reader screen shows. */
public final class ReaderState {
}
