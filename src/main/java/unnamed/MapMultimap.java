package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A multimap kept as one collection of values per key, with the count of all values. */
public class MapMultimap {
    public final Map<Object, Collection> map = new LinkedHashMap<>();
    public int totalSize;
}
