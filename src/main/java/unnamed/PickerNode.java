package unnamed;

import java.util.List;

/** A picker's items, and the item at an index (null past the end). */
public final class PickerNode {
    public final List<?> items;

    public PickerNode(List<?> items) {
        this.items = items;
    }

    public Object itemAt(Integer index, List<?> items) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
