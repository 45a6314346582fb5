// Stand-in for React Native's ReactInstanceEventListener (react-android is not served).
package com.facebook.react

import com.facebook.react.bridge.ReactContext

/** Told when the React context of the app's JS runtime exists. */
interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}
