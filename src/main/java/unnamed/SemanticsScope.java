package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** The semantics properties collected for a node. */
public final class SemanticsScope {
    public final Map<String, Object> properties = new LinkedHashMap<>();
}
