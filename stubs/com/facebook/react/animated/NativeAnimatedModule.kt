// Stand-in for React Native's NativeAnimatedModule (react-android is not served): hands a set of
// animated node tags on to an array for JS.
package com.facebook.react.animated

import com.facebook.react.bridge.ReadableArrayBuilder

object NativeAnimatedModule {
  @JvmStatic
  fun a(tags: HashSet<*>, builder: ReadableArrayBuilder): Any {
    tags.forEach(builder::add)
    return Unit
  }
}
