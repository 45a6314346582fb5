// Stand-in for React Native's ReactHost and ReactApplication (react-android is not served): the app's
// JS runtime, whose React context exists once it has started.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?
}

interface ReactApplication {
  val reactHost: ReactHost?
}
