// Stand-in for React Native's array builder (react-android is not served): collects the items of an
// array for JS.
package com.facebook.react.bridge

class ReadableArrayBuilder {
  val items = ArrayList<Any?>()

  fun add(item: Any?) {
    items.add(item)
  }
}
