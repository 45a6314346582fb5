package unnamed;

/** Controls a reader screen through its state. */
public final class ReaderController {
    public final ReaderState state;

    public ReaderController(ReaderState state) {
        this.state = state;
    }
}
