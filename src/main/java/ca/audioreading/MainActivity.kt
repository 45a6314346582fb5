package ca.audioreading

import android.app.Activity

/**
 * The app's activity. The native modules see it as their current activity: shared and opened PDFs
 * arrive here, and pickers are started from it.
 */
class MainActivity : Activity()
