/*
 * Adds or clears FLAG_SECURE on the activity's window, packaged as a Runnable so it can run on the
 * thread that owns that window.
 */
package expo.modules.sdscalls

import android.app.Activity
import android.view.WindowManager

class SecureWindowTask(private val enabled: Boolean, private val activity: Activity) : Runnable {
  override fun run() {
    if (enabled) {
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }
}
