// Stand-in for expo-splash-screen's SplashScreenOptions (not served as a package): how the splash
// screen hides, as JS sets it. Unset fields stay null.
package expo.modules.splashscreen

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SplashScreenOptions : Record {
  @Field var duration: Long? = null

  @Field var fade: Boolean? = null
}
