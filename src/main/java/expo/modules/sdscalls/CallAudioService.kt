package expo.modules.sdscalls

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps a call in progress in the foreground: its ongoing notification shows the name and, once
 * known, the connected time. The microphone type is asked only when the user may speak, and the
 * device stays in communication mode until the service stops.
 */
class CallAudioService : Service() {
  private var callId = ""
  private var name = ""
  private var listenOnly = true
  private var connectedAt = 0L
  private var previousMode: Int? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    intent?.getStringExtra("callId")?.let {
      callId = it
      listenOnly = intent.getBooleanExtra("listenOnly", true)
      name = intent.getStringExtra("name") ?: "SDS call"
      connectedAt = 0L
    }
    intent?.getLongExtra("connectedAt", 0L)?.takeIf { it > 0 }?.let { connectedAt = it }
    if (callId.isEmpty()) {
      stopSelf()
      return START_NOT_STICKY
    }
    CallNotifications.channels(this)
    val notification = NotificationCompat.Builder(this, CallNotifications.ONGOING)
      .setSmallIcon(android.R.drawable.sym_action_call)
      .setContentTitle(name)
      .setContentText(if (connectedAt > 0) "Connected" else "Connecting…")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setSilent(true)
      .apply { if (connectedAt > 0) setWhen(connectedAt).setShowWhen(true).setUsesChronometer(true) }
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val microphone = if (listenOnly) 0 else ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or microphone)
    } else {
      startForeground(ID, notification)
    }
    val audio = getSystemService(AudioManager::class.java)
    if (previousMode == null) previousMode = audio.mode
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    previousMode?.let { getSystemService(AudioManager::class.java).mode = it }
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private companion object {
    const val ID = 8301
  }
}
