package unnamed;

import com.google.common.collect.ImmutableList;

/** Makes the items of one line of a parent's children. */
public interface ChildBuilder {
    ImmutableList buildItems(int line, ItemSet itemSet, int[] mainSizes);
}
