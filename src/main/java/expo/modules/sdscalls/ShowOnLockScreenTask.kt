/*
 * Switches lock-screen call behaviour on or off for one activity: showing over the lock screen,
 * waking and keeping the screen on, and steering volume keys to the voice-call stream.
 */
package expo.modules.sdscalls

import android.app.Activity
import android.media.AudioManager
import android.os.Build
import android.view.WindowManager

class ShowOnLockScreenTask(private val activity: Activity, private val enabled: Boolean) : Runnable {
  override fun run() {
    // These two Activity methods exist only from API 27, so older devices get just the window flag
    // and stream changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(enabled)
      activity.setTurnScreenOn(enabled)
    }
    if (enabled) {
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    activity.volumeControlStream =
      if (enabled) AudioManager.STREAM_VOICE_CALL else AudioManager.USE_DEFAULT_STREAM_TYPE
  }
}
