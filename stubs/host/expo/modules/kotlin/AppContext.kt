// Stand-ins for Expo's module runtime (not served here).
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.ReactHost

class AppContext(val reactContext: Context?, val host: ReactHost)

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
