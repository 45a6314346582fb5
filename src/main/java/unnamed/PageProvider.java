package unnamed;

import kotlin.jvm.functions.Function1;

/** Makes the page of an index with the function it was given. */
public final class PageProvider {
    private final Function1<Integer, ?> page;

    public PageProvider(Function1<Integer, ?> page) {
        this.page = page;
    }

    public Object createPage(Integer index) {
        return page.invoke(index);
    }
}
