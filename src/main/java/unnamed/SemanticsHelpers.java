/*
 * Copies every config entry into a SemanticsScope's properties, replacing values under keys
 * already present.
 */
package unnamed;

import java.util.Map;

/** Applies semantics properties. */
public final class SemanticsHelpers {
    private SemanticsHelpers() {
    }

    public static void applyTo(SemanticsScope scope, Map<String, Object> config) {
        scope.properties.putAll(config);
    }
}
