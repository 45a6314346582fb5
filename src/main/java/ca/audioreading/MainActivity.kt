package ca.audioreading

import android.app.Activity
import unnamed.ActivityHost
import unnamed.ActivityStateHolder

/**
 * The app's activity. The native modules see it as their current activity: shared and opened PDFs
 * arrive here, and pickers are started from it.
 */
class MainActivity : Activity(), ActivityHost {
  private val state by lazy { ActivityStateHolder(this) }

  /** The state of its window that React views depend on. */
  override fun activityState() = state
}
