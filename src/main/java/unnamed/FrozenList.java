package unnamed;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/** A list that cannot change once built. */
public abstract class FrozenList extends AbstractList<Object> {
  public final int size;

  protected FrozenList(int size) {
    this.size = size;
  }

  @Override
  public int size() {
    return size;
  }

  /** The elements sorted by order; equal elements keep their order. */
  @SuppressWarnings("unchecked")
  public static FrozenList sortedCopyOf(Collection<?> elements, Comparator<?> order) {
    Object[] array = elements.toArray();
    java.util.Arrays.sort(array, (Comparator<Object>) order);
    return new ArrayFrozenList(array);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Collects elements for a FrozenList. */
  public static final class Builder {
    private final ArrayList<Object> elements = new ArrayList<>();

    public Builder add(Object element) {
      elements.add(element);
      return this;
    }

    public FrozenList build() {
      return elements.isEmpty() ? ArrayFrozenList.EMPTY : new ArrayFrozenList(elements.toArray());
    }
  }
}
