// Stand-in for Expo's SplashScreenManager: remembers the activity that shows the splash screen
// until the script hides it (there is no script here, so it stays registered).
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var registered = WeakReference<Activity>(null)

  val activity: Activity? get() = registered.get()

  fun registerOnActivity(activity: Activity) {
    registered = WeakReference(activity)
  }
}
