package unnamed;

import java.util.function.Predicate;

/** Owns the filter items are tested with; null lets every item through. */
public final class FilterOwner {
    public final Predicate<Object> filter;

    public FilterOwner(Predicate<Object> filter) {
        this.filter = filter;
    }
}
