/*
 * Narrows ValueSupplier with a getValue method that returns a ValueResult.
 */
package unnamed;

public interface ValueProvider extends ValueSupplier {
    ValueResult getValue();
}
