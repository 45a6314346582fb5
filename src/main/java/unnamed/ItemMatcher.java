/*
 * A predicate on Item; test returns true when the item matches.
 */
package unnamed;

public interface ItemMatcher {
	boolean test(Item item);
}
