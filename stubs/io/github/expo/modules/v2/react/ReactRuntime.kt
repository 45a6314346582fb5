// Stand-in for expo's ReactRuntime (not served as a package): the JS runtime of an app context; its
// React context is looked up when first needed.
package io.github.expo.modules.v2.react

import expo.modules.kotlin.AppContext

class ReactRuntime(val appContext: AppContext) {
  companion object {
    fun computeLazy(runtime: ReactRuntime): Any? = runtime.appContext.reactContext
  }
}
