package hive.spaces

import android.os.Handler
import android.os.Looper
import android.webkit.WebStorage
import android.webkit.WebView
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class HiveSpaceSocketsModule : Module() {
    /**
     * Each accepted connection is reported to JavaScript as a "connection" event carrying the
     * server and socket ids passed to the callback.
     */
    internal val sockets = LoopbackSockets { server, socket ->
        sendEvent("connection", mapOf("serverId" to server, "socketId" to socket))
    }

    override fun definition() = ModuleDefinition {
        Name("HiveSpaceSockets")
        Events("connection")

        OnDestroy {
            // Stops every server when the module is torn down.
            sockets.stopAll()
        }

        AsyncFunction("start") { promise: Promise ->
            run(promise) {
                val (serverId, port) = sockets.start()
                mapOf("serverId" to serverId, "port" to port)
            }
        }
        AsyncFunction("startOnPort") { port: Int, promise: Promise ->
            run(promise) {
                // Returns the port reported back by start, not the one passed in.
                val (serverId, actual) = sockets.start(port)
                mapOf("serverId" to serverId, "port" to actual)
            }
        }
        AsyncFunction("read") { id: String, promise: Promise ->
            run(promise) { sockets.read(id) }
        }
        AsyncFunction("write") { id: String, data: String, promise: Promise ->
            run(promise) {
                sockets.write(id, data)
                // write has no result, so the promise resolves with null.
                null
            }
        }
        AsyncFunction("clearWebsiteData") { promise: Promise ->
            // WebView storage has to be cleared on the main thread
            Handler(Looper.getMainLooper()).post {
                try {
                    WebStorage.getInstance().deleteAllData()
                    // clearCache is a WebView instance method and the cache is per-application, so
                    // a throwaway WebView is made to clear it and is destroyed right after; with
                    // no React context only WebStorage is cleared.
                    appContext.reactContext?.let {
                        val wv = WebView(it)
                        wv.clearCache(true)
                        wv.destroy()
                    }
                    promise.resolve(null)
                } catch (e: Exception) {
                    promise.reject("ERR_SPACE_STORAGE", e.message, e)
                }
            }
        }
        // close and stop don't go through run, so they call sockets directly, skipping execute and
        // the ERR_SPACE_SOCKET code.
        AsyncFunction("close") { id: String -> sockets.close(id) }
        AsyncFunction("stop") { id: String -> sockets.stop(id) }
    }

    /**
     * Hands the block to sockets.execute and settles the promise from its Result: success resolves
     * with the value, and any failure rejects with ERR_SPACE_SOCKET and the exception's message.
     */
    private fun <T> run(promise: Promise, block: () -> T) {
        sockets.execute(block) { result ->
            result.fold(
                onSuccess = { promise.resolve(it) },
                onFailure = { promise.reject("ERR_SPACE_SOCKET", it.message, it) },
            )
        }
    }
}
