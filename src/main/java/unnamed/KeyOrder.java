/*
 * Compares two regions, cast to Bounds, by the long value a RegionKey reads from each. The sort
 * order can flip the sign of the result.
 */
package unnamed;

import java.util.Comparator;

/** Orders regions by one key, ascending or descending. */
public final class KeyOrder implements Comparator<Object> {
  public final RegionKey key;
  public final SortOrder order;

  public KeyOrder(RegionKey key, SortOrder order) {
    this.key = key;
    this.order = order;
  }

  @Override
  public int compare(Object a, Object b) {
    int result = Long.compare(key.of((Bounds) a), key.of((Bounds) b));
    // SECONDARY reverses the comparison: if a's key is 3 and b's is 5, the result becomes 1
    // instead of -1.
    return order == SortOrder.SECONDARY ? -result : result;
  }
}
