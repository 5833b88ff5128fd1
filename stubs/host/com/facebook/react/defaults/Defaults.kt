// Stand-ins for React Native's defaults (not served here).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel
  var fabricEnabled = false
    private set

  /** Loading reads the release level, so it fails when none was set before. */
  fun load() {
    releaseLevel
    fabricEnabled = true
  }
}

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)
