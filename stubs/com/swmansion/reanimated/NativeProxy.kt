// Stand-in for Reanimated's NativeProxy (not served as a package): runs a block the native side is
// handed, and gives back its result.
package com.swmansion.reanimated


class NativeProxy {
  companion object {
    @JvmStatic
    fun a(proxy: NativeProxy, block: () -> Any?): Any? = block.invoke()
  }
}
