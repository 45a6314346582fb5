package unnamed;

/** The items of one line, by count. */
public final class ItemSet {
    public final int count;

    public ItemSet(int count) {
        this.count = count;
    }
}
