// Stand-in for React Native's ReactHostImpl (react-android is not served): the host of the app's JS
// runtime; its React context is the one the host app created.
package com.facebook.react.runtime

import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext

open class ReactHostImpl(override var currentReactContext: ReactContext?) : ReactHost
