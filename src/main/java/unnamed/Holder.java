package unnamed;

/** Holds a set of items, such as the children of a node. */
public class Holder {
    public Object items;
}
