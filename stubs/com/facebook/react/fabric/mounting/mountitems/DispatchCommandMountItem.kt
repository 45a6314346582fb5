// Stand-in for React Native's DispatchCommandMountItem (react-android is not served): a command for
// one view.
package com.facebook.react.fabric.mounting.mountitems

open class DispatchCommandMountItem(val viewTag: Int, val command: String)
