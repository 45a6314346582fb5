// Stand-in for React Native's LifecycleState (react-android is not served).
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
