package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one provider per key, made on its first lookup.
 */
public class Container {
    private final ConcurrentHashMap<ProviderKey, Provider> providers = new ConcurrentHashMap<>();

    public Provider resolve(ProviderKey key) {
        return providers.computeIfAbsent(key, Provider::new);
    }
}
