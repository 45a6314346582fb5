package unnamed;

import java.util.LinkedHashSet;

/** The state objects a snapshot flow reads. */
public final class WatchSet extends LinkedHashSet<Object> {
}
