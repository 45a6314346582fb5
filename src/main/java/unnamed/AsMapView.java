package unnamed;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

/** A MapMultimap seen as a map from each key (of submap) to a live view of its values. */
public class AsMapView {
    public final MapMultimap multimap;
    public final Map<Object, Collection> submap;

    public AsMapView(MapMultimap multimap, Map<Object, Collection> submap) {
        this.multimap = multimap;
        this.submap = submap;
    }

    public Object wrapEntry(Map.Entry entry) {
        Object key = entry.getKey();
        return new AbstractMap.SimpleImmutableEntry<>(key, new WrappedCollection(multimap, key, (Collection) entry.getValue()));
    }
}
