package unnamed;

/**
 * Predicate over an Item.
 */
public interface Matcher2 {
	boolean test(Item arg1);
}
