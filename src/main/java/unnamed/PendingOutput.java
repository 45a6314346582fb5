package unnamed;

/** Where a copy or move will write, once the way is clear. */
public abstract class PendingOutput {
}
