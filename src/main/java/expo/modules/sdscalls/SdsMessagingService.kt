/*
 * Routes incoming push messages. Announcements go to AppAnnouncements, and call messages show
 * missed-call or incoming notifications or clear them. Everything else falls through to the Expo
 * notifications handler. A refreshed token is also registered with CallSession.
 */
package expo.modules.sdscalls

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

class SdsMessagingService : ExpoFirebaseMessagingService() {
  // Register rotated push tokens for call delivery.
  override fun onNewToken(token: String) {
    // The parent handles the token first, so Expo notifications keep working when registration
    // throws.
    super.onNewToken(token)
    try {
      CallSession.registerDevice(this, token)
    } catch (error: Exception) {
      // Registration failures are ignored here.
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    if (data["type"] == "sds_announcement") {
      // An announcement without a campaignId is dropped; the priority flag is true only for
      // high-priority messages.
      AppAnnouncements.receive(this, data["campaignId"] ?: return, data["messageType"], message.priority == RemoteMessage.PRIORITY_HIGH)
      return
    }
    // Messages without a callId are left entirely to the Expo handler.
    val callId = data["callId"] ?: return super.onMessageReceived(message)
    // Ids that are not exactly 36 hex digits or dashes are dropped, and the Expo handler never
    // sees them.
    if (!Regex("[a-fA-F0-9-]{36}").matches(callId)) return
    when (data["type"]) {
      "missed_call" -> {
        // Makes sure the notification channels exist before posting to the "default" channel.
        CallNotifications.channels(this)
        val notification = NotificationCompat.Builder(this, "default")
          .setSmallIcon(android.R.drawable.sym_call_missed)
          .setContentTitle("Missed SDS call")
          .setContentText(data["callerName"] ?: "SDS user")
          .setAutoCancel(true)
          .build()
        // The notification id comes from the call id, so a repeat for the same call replaces the
        // earlier notification.
        getSystemService(NotificationManager::class.java).notify(CallNotifications.id(callId), notification)
        return
      }
      "call" -> {
        // A missing, non-numeric or past expiry time drops the message.
        val expires = data["expiresAt"]?.toLongOrNull() ?: return
        if (expires <= System.currentTimeMillis()) return
        try {
          val session = CallSession.request(this, callId) ?: return
          // The notification appears only if the fetched session is still an incoming call in the
          // ringing state; any error suppresses it silently.
          if (session.optString("state") == "ringing" && session.optString("direction") == "incoming") {
            CallNotifications.show(this, callId, data["callerName"] ?: "SDS caller", expires)
          }
        } catch (error: Exception) {}
        return
      }
      "call_end" -> {
        // A conference invite that is still ringing keeps its notification.
        try {
          val session = CallSession.request(this, callId)
          if (session?.optBoolean("conferenceInvite") == true && session.optString("state") == "ringing") return
        } catch (error: Exception) {}
        // If the call was answered on this device, or an answer action for this call is still
        // pending, only the incoming notification is dismissed; otherwise cancel clears it.
        val answered = data["reason"] == "answered"
        if (answered && SdsTelecom.answeredHere(callId)) {
          CallNotifications.dismissIncoming(this, callId)
          return
        }
        if (answered && CallActions.pending(this)?.let { it["callId"] == callId && it["action"] == "answer" } == true) {
          CallNotifications.dismissIncoming(this, callId)
          return
        }
        CallNotifications.cancel(this, callId)
        return
      }
    }
    // Unknown message types that still carry a valid callId are passed to the Expo handler.
    super.onMessageReceived(message)
  }
}
