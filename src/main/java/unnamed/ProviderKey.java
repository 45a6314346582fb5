/*
 * Value key for hash lookups: the Class is compared by identity, while format, store and cacheId
 * are compared by value.
 */
package unnamed;

import java.util.Objects;

/** What a Provider is looked up by; keys with equal parts are equal. */
public final class ProviderKey {
    public final Class type;
    public final String format;
    public final String store;
    public final int cacheId;

    public ProviderKey(Class type, String format, String store, int cacheId) {
        this.type = type;
        this.format = format;
        this.store = store;
        this.cacheId = cacheId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ProviderKey)) {
            return false;
        }
        ProviderKey key = (ProviderKey) other;
        // Class objects are compared with ==, while Objects.equals lets format or store be null as
        // long as both keys hold null there.
        return type == key.type && Objects.equals(format, key.format) && Objects.equals(store, key.store) && cacheId == key.cacheId;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal keys always hash alike; a
        // null format or store counts as 0.
        return Objects.hash(type, format, store, cacheId);
    }
}
