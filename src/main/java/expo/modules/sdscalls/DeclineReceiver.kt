package expo.modules.sdscalls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Declines the call named by the `callId` extra. */
class DeclineReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callId = intent.getStringExtra("callId") ?: return
    CallActions.reject(context, callId)
    CallNotifications.cancel(context, callId)
  }
}
