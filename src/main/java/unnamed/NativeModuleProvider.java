package unnamed;

import com.facebook.react.bridge.NativeModule;

/** Gives the native module of a name. */
public interface NativeModuleProvider {
  NativeModule getModule(String name);
}
