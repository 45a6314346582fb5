package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * The empty map, for a layout that reports no alignment lines.
 */
public final class EmptyMaps {
    public static final Map EMPTY = Collections.emptyMap();

    private EmptyMaps() {
    }
}
