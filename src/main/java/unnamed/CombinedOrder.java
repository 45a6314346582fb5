package unnamed;

import java.util.Comparator;

/** Orders by the first order, and by the second where the first finds two equal. */
public final class CombinedOrder implements Comparator<Object> {
  public final KeyOrder first;
  public final KeyOrder second;

  public CombinedOrder(KeyOrder first, KeyOrder second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public int compare(Object a, Object b) {
    int result = first.compare(a, b);
    return result != 0 ? result : second.compare(a, b);
  }
}
