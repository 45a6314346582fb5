// Stand-in for expo-modules-core (not served as a package): the result of an activity started for one.
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
