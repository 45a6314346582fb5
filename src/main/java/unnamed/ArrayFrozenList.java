/*
 * A FrozenList read straight from an array; the size passed to super is the array's length.
 */
package unnamed;

/** A FrozenList over an array it owns. */
public final class ArrayFrozenList extends FrozenList {
  public static final ArrayFrozenList EMPTY = new ArrayFrozenList(new Object[0]);

  private final Object[] elements;

  /**
   * The array is stored, not copied, so later writes to it show through get.
   */
  ArrayFrozenList(Object[] elements) {
    super(elements.length);
    this.elements = elements;
  }

  @Override
  public Object get(int index) {
    return elements[index];
  }
}
