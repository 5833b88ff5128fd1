package ai.garrelor.hivepod

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

/**
 * Bridges the React Native app to Android and routes back presses on older Android versions.
 */
class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registers the splash screen on the activity before super.onCreate runs.
    SplashScreenManager.registerOnActivity(this)
    // Passes null so saved state is never restored and the React view always starts fresh.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ) {})

  /**
   * On newer versions, the default back behaviour always applies.
   */
  override fun invokeDefaultOnBackPressed() {
    when {
      Build.VERSION.SDK_INT <= Build.VERSION_CODES.R -> {
        // Android 11 and below: move the task to the back instead of finishing
        if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
      }
      else -> super.invokeDefaultOnBackPressed()
    }
  }
}
