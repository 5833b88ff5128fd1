// Stand-in for the app's JavaScript: launches the app under Robolectric, then takes a line of
// standard input a call, `Module.function` and its arguments as JSON values, and prints what the
// call resolves to (JSON) or its rejection. Module events print as they come; `back` presses the
// back button; `shortcuts` lists the launcher's pinned shortcuts; the end of input tears the host down.
package hive.console

import android.app.Activity
import android.content.pm.ShortcutManager
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.kotlin.Promise
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowShortcutManager
import org.robolectric.util.ReflectionHelpers

/** Starts the app's launch activity from the launcher intent, as the home screen does. */
fun launch(): Activity {
  val app = RuntimeEnvironment.getApplication()
  val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
  return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
}

/** The ids of the pinned shortcuts that Robolectric's launcher holds disabled. */
fun disabledShortcuts(): Set<String> =
  ReflectionHelpers.getStaticField<Map<String, *>>(ShadowShortcutManager::class.java, "disabledPinnedShortcuts").keys

@RunWith(RobolectricTestRunner::class)
class Console {
  @Test
  fun run() {
    val activity = launch()
    val host = (activity.application as ReactApplication).reactHost
    println("hivepod: ${activity.javaClass.simpleName} launched")
    host.eventListener = { name, body -> println("event $name ${JSONObject(body)}") }
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
      System.`in`.bufferedReader().forEachLine(lines::put)
      lines.put("\u0004")
    }
    val pending = AtomicInteger()
    // Robolectric's main looper is paused: what is posted to it runs while the console waits.
    val idle = { shadowOf(Looper.getMainLooper()).idle() }
    while (true) {
      idle()
      val line = lines.poll(10, TimeUnit.MILLISECONDS)?.trim() ?: continue
      if (line == "\u0004") break
      if (line == "back") {
        activity.onBackPressed()
        println("back: ${if (activity.isFinishing) "finishing" else "moved to back"}")
      } else if (line == "shortcuts") {
        for (it in activity.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts) {
          val state = if (it.id in disabledShortcuts()) "disabled" else "enabled"
          println("shortcut $state '${it.shortLabel}' '${it.longLabel}' icon ${it.icon?.bitmap?.width} px ${it.intent!!.toUri(0)}")
        }
      } else if (line.isNotEmpty()) {
        try {
          val name = line.substringBefore(' ')
          val (module, function) = name.split('.', limit = 2)
          val values = JSONTokener(line.substringAfter(' ', ""))
          val args = mutableListOf<Any?>()
          while (values.more()) args += values.nextValue().takeIf { it != JSONObject.NULL }
          pending.incrementAndGet()
          host.call(module, function, args, object : Promise {
            override fun resolve(value: Any?) = settled(if (value is String) JSONObject.quote(value) else JSONObject.wrap(value))
            override fun reject(code: String, message: String?, cause: Throwable?) = settled("$code: $message")
            fun settled(result: Any?) = println("$name -> $result").also { pending.decrementAndGet() }
          })
        } catch (e: Exception) {
          println("error: $e")
        }
      }
    }
    // Calls still pending get two seconds to settle.
    val deadline = System.currentTimeMillis() + 2000
    while (pending.get() > 0 && System.currentTimeMillis() < deadline) idle()
    host.destroy()
    println("hivepod: host torn down")
  }
}
