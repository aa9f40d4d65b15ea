// Stand-in for Expo's AppContext: what a module sees of the host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class AppContext(private val host: ReactApplicationContext) {
  val reactContext: Context? get() = host

  val currentActivity: Activity? get() = host.currentActivity

  internal fun emit(name: String, body: Any?) = host.emit(name, body)
}
