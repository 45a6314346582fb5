package unnamed;

import com.google.common.collect.ImmutableList;

public final class ChildListBuilder implements ChildBuilder {
    public final ParentNode parent;
    public final LayoutSpec layout;
    public final boolean vertical;
    public final int[] sizes;

    public ChildListBuilder(ParentNode parentNode, LayoutSpec layoutSpec, boolean z, int[] iArr) {
        this.parent = parentNode;
        this.layout = layoutSpec;
        this.vertical = z;
        this.sizes = iArr;
    }

    @Override // unnamed.ChildBuilder
    public final ImmutableList buildItems(int i, ItemSet itemSet, int[] iArr) {
        ParentNode parent = this.parent;
        // Throws NullPointerException if parent is null.
        parent.getClass();
        LayoutSpec layout = this.layout;
        ChildMeasureContext context = new ChildMeasureContext(parent, layout);
        int i2 = this.sizes[i];
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int i3 = 0; i3 < itemSet.count; i3++) {
            builder.add(new ChildItem(i, itemSet, i3, layout, iArr[i3], this.vertical, context, i2));
        }
        return builder.build();
    }
}
