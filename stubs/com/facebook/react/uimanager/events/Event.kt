// Stand-in for React Native's view events (react-android is not served): an event a view sends to
// JS, and the dispatcher that takes it.
package com.facebook.react.uimanager.events

open class Event(val surfaceId: Int, val viewTag: Int)

fun interface EventDispatcher {
  fun dispatchEvent(event: Event)
}
