// Stand-in for React Native's runtime (not served here): the application's ReactHost plays the
// JavaScript side, calling the Expo modules of the autolinked packages by name.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

interface ReactApplication {
  val reactHost: ReactHost
}

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  /** Starts the application's host and shows its root view for the main component. */
  open fun onCreate(savedInstanceState: Bundle?) {
    val host = (activity.application as ReactApplication).reactHost
    host.start()
    activity.setContentView(host.createRootView(activity, mainComponentName))
  }
}

class ReactHost(private val context: Context, private val packages: List<Class<*>>) {
  private val modules = mutableMapOf<String, ModuleDefinition>()
  /** Receives each module event with its name and body. */
  var eventListener: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  /** Loads the runtime: makes each package's module and reads its definition. */
  fun start() {
    if (modules.isNotEmpty()) return
    for (type in packages) {
      val module = type.getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(context, this)
      module.definition().let { modules[it.name] = it }
    }
  }

  fun createRootView(activity: Activity, componentName: String?): View = FrameLayout(activity).apply { tag = componentName }

  /** Calls a module's function as JavaScript does; the promise settles with its result. */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val body = modules[module]?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $module.$function", null)
    body(args, promise)
  }

  /** Tears the runtime down, running each module's OnDestroy. */
  fun destroy() {
    modules.values.forEach { it.destroy() }
    modules.clear()
  }
}

/** What autolinking generates: the module classes that the project's expo-module.config.json names. */
class PackageList(application: Application) {
  val packages: MutableList<Class<*>> = PackageList::class.java.getResourceAsStream("/expo-module.config.json")!!
    .reader().use { JSONObject(it.readText()) }.getJSONObject("android").getJSONArray("modules")
    .let { names -> MutableList(names.length()) { Class.forName(names.getString(it)) } }
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) = DefaultNewArchitectureEntryPoint.load()
}
