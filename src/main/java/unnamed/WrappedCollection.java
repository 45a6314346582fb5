package unnamed;

import java.util.Collection;

/** The values of one key of a MapMultimap, seen through the collection the map holds for it. */
public class WrappedCollection {
    public final MapMultimap multimap;
    public final Object key;
    public Collection delegate;

    public WrappedCollection(MapMultimap multimap, Object key, Collection delegate) {
        this.multimap = multimap;
        this.key = key;
        this.delegate = delegate;
    }

    /** An empty view takes up the collection the map now holds for its key, if there is one. */
    public void refreshIfEmpty() {
        if (delegate.isEmpty()) {
            Collection current = multimap.map.get(key);
            if (current != null) {
                delegate = current;
            }
        }
    }

    /** A key whose values are all gone leaves the map. */
    public void removeIfEmpty() {
        if (delegate.isEmpty()) {
            multimap.map.remove(key);
        }
    }
}
