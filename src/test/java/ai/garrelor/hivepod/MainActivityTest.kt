/*
 * Robolectric tests that start the app from its launcher intent and check how MainApplication and
 * MainActivity wire React Native and Expo together. They cover the release level that must be set
 * before loading, lifecycle calls passed on to the Expo dispatcher, and the host built from the
 * autolinked module list. They also check the activity's delegate chain and root view, and what
 * the back button does at each SDK level.
 */
package ai.garrelor.hivepod

import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.PackageList
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import hive.await
import hive.console.launch
import hive.launcher.HiveSpaceLauncherModule
import hive.spaces.HiveSpaceSocketsModule
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun appStartSetsStableTellsExpoAndBuildsTheHostFromTheRegisteredModules() {
    val app = launch().application as MainApplication
    // DefaultNewArchitectureEntryPoint.load reads the lateinit releaseLevel, so app start would
    // throw if the level were not set before loading.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    // A copy is passed so that assertSame below proves the dispatcher kept this exact object.
    val changed = Configuration(app.resources.configuration)
    app.onConfigurationChanged(changed)
    assertSame(changed, ApplicationLifecycleDispatcher.configuration)
    // PackageList reads class names in order from expo-module.config.json, so this pins both the
    // modules and their order.
    assertEquals(listOf(HiveSpaceLauncherModule::class.java, HiveSpaceSocketsModule::class.java), PackageList(app).packages)
    assertEquals(true, app.reactHost.await("HiveSpaceLauncher.isSupported").getOrThrow())
    // Closing an unknown socket id resolves null instead of rejecting.
    assertNull(app.reactHost.await("HiveSpaceSockets.close", "none").getOrThrow())
  }

  @Test
  fun mainScreenShowsTheRootViewOfMainThroughExpoWrapper() {
    val activity = launch() as MainActivity
    assertSame(activity, SplashScreenManager.activity)
    // The Expo wrapper's onCreate forwards to this inner DefaultReactActivityDelegate.
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val delegate = wrapper.delegate as DefaultReactActivityDelegate
    assertEquals("main", delegate.mainComponentName)
    assertTrue(wrapper.isNewArchitectureEnabled && delegate.fabricEnabled)
    // createRootView tags its FrameLayout with the component name, so the tag shows which
    // component became the content view.
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
  }

  @Test
  fun backFinishesOnNewerAndroid() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskToBackOnAndroid11() {
    // SDK_INT is set before launch so the activity sees R when it handles the back press.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val activity = launch()
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }
}
