package unnamed;

/** An item that a Matcher2 tests. */
public interface Item {
}
