/*
 * An immutable holder that pairs a Measurer with a Density.
 */
package unnamed;

public final class TypePair {
	public final Measurer first;

  public final Density second;

  public TypePair(final Measurer first, final Density second) {
    this.first = first;
    this.second = second;
  }
}
