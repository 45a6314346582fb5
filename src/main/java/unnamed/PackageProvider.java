package unnamed;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

/** A package of the app's native modules: makes the module of a name for a React context. */
public interface PackageProvider {
  NativeModule getModule(String name, ReactApplicationContext reactContext);
}
