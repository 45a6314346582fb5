package unnamed;

/**
 * A type argument of a parameterized type.
 */
public interface TypeSpecItem {
}
