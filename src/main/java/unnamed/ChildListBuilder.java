/*
 * Builds the items of one line of a list layout: each call creates one ChildItem per entry of the
 * item set, and all of them share one measure context and the cross size stored for that line.
 */
package unnamed;

import com.google.common.collect.ImmutableList;

public final class ChildListBuilder implements ChildBuilder {
    public final ParentNode parent;
    public final LayoutSpec layout;
    public final boolean vertical;
    public final int[] sizes;

    public ChildListBuilder(ParentNode parent, LayoutSpec layout, boolean vertical, int[] sizes) {
        this.parent = parent;
        this.layout = layout;
        this.vertical = vertical;
        this.sizes = sizes;
    }

    @Override // unnamed.ChildBuilder
    public final ImmutableList buildItems(int line, ItemSet itemSet, int[] mainSizes) {
        ParentNode parent = this.parent;
        // Fails here with NullPointerException if parent is null, before any item is built.
        parent.getClass();
        LayoutSpec layout = this.layout;
        ChildMeasureContext context = new ChildMeasureContext(parent, layout);
        int crossSize = this.sizes[line];
        ImmutableList.Builder builder = ImmutableList.builder();
        // mainSizes needs at least itemSet.count entries; a count of zero yields an empty list.
        for (int index = 0; index < itemSet.count; index++) {
            builder.add(new ChildItem(line, itemSet, index, layout, mainSizes[index], this.vertical, context, crossSize));
        }
        return builder.build();
    }
}
