package unnamed;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

/** Kotlin's view of Java classes, and the providers made for each key, each made once. */
public final class Container {
    private final Map<ProviderKey, Provider> providers = new HashMap<>();

    public synchronized Provider resolve(ProviderKey key) {
        return providers.computeIfAbsent(key, Provider::new);
    }

    /** The Kotlin class of type, which Kotlin reflection must know. */
    public KClass verify(Class type) {
        return Reflection.getOrCreateKotlinClass(type);
    }
}
