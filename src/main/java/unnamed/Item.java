package unnamed;

/** An item that an ItemMatcher tests. */
public interface Item {
}
