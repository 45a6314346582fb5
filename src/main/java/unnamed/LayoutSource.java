package unnamed;

import kotlin.jvm.functions.Function0;

/** Something laid out by its content, when active. */
public class LayoutSource {
    public boolean active;
    public final Function0<?> content;

    public LayoutSource(Function0<?> content) {
        this.content = content;
    }
}
