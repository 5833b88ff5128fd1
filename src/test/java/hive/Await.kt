/*
 * Helpers that drive the host the way the console does. launchHost starts the app and returns its
 * ReactHost, and await turns a promise-based module call into a Result.
 */
package hive

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import expo.modules.kotlin.Promise
import hive.console.launch
import java.util.concurrent.CompletableFuture
import org.robolectric.Shadows.shadowOf

fun launchHost(): ReactHost = (launch().application as ReactApplication).reactHost

/** Calls `Module.function` as the console does, running the main looper for up to 5 s while it settles. */
fun ReactHost.await(name: String, vararg args: Any?): Result<Any?> {
  val result = CompletableFuture<Result<Any?>>()
  val (module, function) = name.split('.')
  call(module, function, args.toList(), object : Promise {
    override fun resolve(value: Any?) { result.complete(Result.success(value)) }
    override fun reject(code: String, message: String?, cause: Throwable?) { result.complete(Result.failure(Exception("$code: $message"))) }
  })
  // Up to 1000 rounds of idling the paused main looper, with a 5 ms sleep between them, give
  // posted work about 5 s to settle the promise.
  repeat(1000) { if (!result.isDone) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) } }
  return result.getNow(Result.failure(Exception("$name timed out")))
}
