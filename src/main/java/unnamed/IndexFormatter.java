package unnamed;

import kotlin.jvm.functions.Function1;

/** Formats an index with the function it was given. */
public final class IndexFormatter {
    private final Function1<Integer, ?> format;

    public IndexFormatter(Function1<Integer, ?> format) {
        this.format = format;
    }

    public Object format(Integer index) {
        return format.invoke(index);
    }
}
