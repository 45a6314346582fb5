package unnamed;

/** One child placed on a line, with its size along the line and across it. */
public final class ChildItem {
    public final int line;
    public final ItemSet itemSet;
    public final int index;
    public final LayoutSpec layout;
    public final int mainSize;
    public final boolean vertical;
    public final ChildMeasureContext context;
    public final int crossSize;

    public ChildItem(int line, ItemSet itemSet, int index, LayoutSpec layout, int mainSize, boolean vertical, ChildMeasureContext context, int crossSize) {
        this.line = line;
        this.itemSet = itemSet;
        this.index = index;
        this.layout = layout;
        this.mainSize = mainSize;
        this.vertical = vertical;
        this.context = context;
        this.crossSize = crossSize;
    }
}
