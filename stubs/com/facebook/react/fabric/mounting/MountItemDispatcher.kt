// Stand-in for React Native's Fabric mount item dispatcher (react-android is not served): it queues
// the view commands that JS dispatched.
package com.facebook.react.fabric.mounting

import com.facebook.react.fabric.mounting.mountitems.DispatchCommandMountItem

class MountItemDispatcher {
  val viewCommands = ArrayList<DispatchCommandMountItem>()

  fun dispatchCommandMountItem(item: DispatchCommandMountItem) {
    viewCommands.add(item)
  }

  companion object {
    @JvmStatic
    fun a(dispatcher: MountItemDispatcher, item: DispatchCommandMountItem): Any {
      dispatcher.dispatchCommandMountItem(item)
      return Unit
    }
  }
}
