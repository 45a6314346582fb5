package unnamed;

import kotlin.jvm.functions.Function1;

/** Tests values with the predicate it was given. */
public final class ValueFilter {
    private final Function1<Object, Boolean> predicate;

    public ValueFilter(Function1<Object, Boolean> predicate) {
        this.predicate = predicate;
    }

    public Object accepts(Object value) {
        return predicate.invoke(value);
    }
}
