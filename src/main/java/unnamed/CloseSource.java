package unnamed;

/** Where a close of a channel came from. */
public interface CloseSource {
}
