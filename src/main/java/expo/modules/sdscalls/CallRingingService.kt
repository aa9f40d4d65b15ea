package expo.modules.sdscalls

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat

/**
 * Rings an incoming call as a foreground service with its full-screen notification. The ring and
 * vibration are claimed once per call through the gate, and stop when the call is silenced; the
 * service stops at the call's expiry or when the call is dismissed.
 */
class CallRingingService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var ringtone: Ringtone? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val id = intent?.getStringExtra("callId") ?: ""
    val name = intent?.getStringExtra("name") ?: "SDS caller"
    val expires = intent?.getLongExtra("expiresAt", 0L) ?: 0L
    if (!id.matches(Regex("[a-fA-F0-9-]{36}")) || expires <= System.currentTimeMillis()) {
      if (call == null) stopSelf()
      return START_NOT_STICKY
    }
    CallNotifications.channels(this)
    val notification = notification(id, name, expires)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(CallNotifications.id(id), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    } else {
      startForeground(CallNotifications.id(id), notification)
    }
    active = this
    call = id
    callExpires = expires
    gate.reset(id, expires)
    alert(id)
    handler.removeCallbacksAndMessages(null)
    handler.postDelayed({ stopSelf() }, expires - System.currentTimeMillis())
    return START_NOT_STICKY
  }

  private fun notification(id: String, name: String, expires: Long): Notification {
    val open = screen(id, name, expires, false)
    return NotificationCompat.Builder(this, CallNotifications.INCOMING)
      .setSmallIcon(R.drawable.sds_call_phone)
      .setContentTitle(name)
      .setContentText("Incoming SDS call")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setTimeoutAfter(expires - System.currentTimeMillis())
      .setFullScreenIntent(open, true)
      .setContentIntent(open)
      .addAction(0, "Decline", PendingIntent.getBroadcast(
        this, CallNotifications.id(id),
        Intent(this, DeclineReceiver::class.java).putExtra("callId", id), FLAGS,
      ))
      .addAction(0, "Answer", screen(id, name, expires, true))
      .build()
  }

  private fun screen(id: String, name: String, expires: Long, answer: Boolean) = PendingIntent.getActivity(
    this, CallNotifications.id(id) + if (answer) 1 else 0,
    CallNotifications.screen(this, id, name, expires).putExtra("answer", answer), FLAGS,
  )

  private fun ring() {
    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
      audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
      play()
    }
    getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 900, 700), 0))
  }

  private fun quiet() {
    ringtone?.stop()
    ringtone = null
    getSystemService(Vibrator::class.java)?.cancel()
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    quiet()
    if (active === this) {
      active = null
      call = null
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    private val gate = RingAlertGate()
    @Volatile private var active: CallRingingService? = null
    @Volatile private var call: String? = null
    @Volatile private var callExpires = 0L

    fun start(context: Context, id: String, name: String, expires: Long) {
      val intent = Intent(context, CallRingingService::class.java)
        .putExtra("callId", id).putExtra("name", name).putExtra("expiresAt", expires)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    /** The ring claims its one alert for the call; a repeated or silenced claim does nothing. */
    private fun alert(id: String) {
      if (gate.claim(id, System.currentTimeMillis())) active?.ring()
    }

    /** The call screen is in front of the user: the call rings now if it has not yet. */
    fun presented(id: String) {
      if (id == call) alert(id)
    }

    fun silence(id: String) {
      if (id != call) return
      gate.silence()
      active?.quiet()
    }

    fun stop(context: Context, id: String) {
      if (id == call) context.stopService(Intent(context, CallRingingService::class.java))
    }

    fun hasCall(): Boolean = call != null && callExpires > System.currentTimeMillis()
  }
}
