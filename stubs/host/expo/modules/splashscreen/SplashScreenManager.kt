// Stand-in for Expo's splash screen (not served here): keeps the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
