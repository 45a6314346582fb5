package unnamed;

import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

/** The security providers installed in this process, by name. */
public final class ProviderTable {
    public static final Hashtable<String, Provider> table = new Hashtable<>();

    static {
        for (Provider provider : Security.getProviders()) {
            table.put(provider.getName(), provider);
        }
    }

    private ProviderTable() {
    }
}
