/*
 * Resolves native modules by name for a React context by forwarding each lookup, together with the
 * stored context, to the package provider.
 */
package unnamed;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public final class ModuleProvider implements NativeModuleProvider {
    public final PackageProvider packageProvider;
    public final ReactApplicationContext reactContext;

    public ModuleProvider(PackageProvider packageProvider, ReactApplicationContext reactContext) {
        this.packageProvider = packageProvider;
        this.reactContext = reactContext;
    }

    @Override // unnamed.NativeModuleProvider
    public final NativeModule getModule(String name) {
        // Returns the provider's result as is.
        return this.packageProvider.getModule(name, this.reactContext);
    }
}
