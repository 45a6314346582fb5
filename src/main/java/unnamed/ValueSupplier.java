package unnamed;

/**
 * Supplies a value; ValueProvider says of which type.
 */
public interface ValueSupplier {
}
