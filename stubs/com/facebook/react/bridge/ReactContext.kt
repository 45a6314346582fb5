// Stand-in for React Native's contexts (react-android is not served): the app context a JS runtime lives in.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    private set

  fun onHostResume(activity: Activity?) { currentActivity = activity }
}

class ReactApplicationContext(base: Context) : ReactContext(base)
