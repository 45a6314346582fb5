package unnamed;

/** A type argument of a generic property type. */
public interface TypeSpecItem {
}
