/*
 * Maps one value to another; equals is redeclared on the interface.
 */
package unnamed;

public interface ValueMapper {
  @Override
  boolean equals(Object obj);

  Object apply(Object value);
}
