package unnamed;

import kotlin.jvm.functions.Function0;

/** A chip, laid out while active. */
public final class Chip extends LayoutSource {
    public Chip(Function0<?> content) {
        super(content);
    }
}
