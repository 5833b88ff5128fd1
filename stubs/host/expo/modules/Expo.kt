// Stand-ins for Expo's Android runtime (served here only as sources that need Gradle and React
// Native's native code).
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(activity: Activity, val isNewArchitectureEnabled: Boolean, val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

/** Keeps what it was last told, for the lifecycle listeners that packages would add. */
object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Class<*>>) = ReactHost(context, packageList)
}
