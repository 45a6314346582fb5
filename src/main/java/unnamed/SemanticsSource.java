/*
 * Keeps the semantics property map it is given, as is, in a final field.
 */
package unnamed;

import java.util.Map;

/** A node's semantics properties. */
public final class SemanticsSource {
    public final Map<String, Object> config;

    public SemanticsSource(Map<String, Object> config) {
        this.config = config;
    }
}
