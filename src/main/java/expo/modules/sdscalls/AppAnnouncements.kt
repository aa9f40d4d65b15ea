/*
 * Fetches, shows and tracks admin announcements tied to a stored call session. A push enters
 * through receive, which hands the decision to AnnouncementDispatch with callbacks that either
 * start the audio service or enqueue AnnouncementWorker. The worker then calls request, show and a
 * receipt request in that order. State lives in one private preferences file: the installation
 * credentials and audio flag written by device, plus capped "played" and "seen" id sets that stop
 * repeats. The same channel id is used by notificationsAllowed, channel and show, so the
 * permission check matches the channel that is posted to.
 */
package expo.modules.sdscalls

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object AppAnnouncements {
  fun notificationsAllowed(context: Context): Boolean {
    // With app notifications off, nothing is shown whatever the channel state, and before Android
    // O there are no channels to check.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    val manager = context.getSystemService(NotificationManager::class.java)
    val channel = manager.getNotificationChannel("sds-admin-v1")
    // A missing channel counts as allowed because show creates it on first use, and only a channel
    // the user set to none blocks.
    return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
  }
  fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("sds_app_monitor_native", Context.MODE_PRIVATE)
  fun device(context: Context, id: String, key: String, audio: Boolean) {
    // Malformed credentials throw IllegalArgumentException before anything is saved.
    require(id.matches(Regex("[a-fA-F0-9-]{36}")) && key.matches(Regex("[a-fA-F0-9-]{72}")))
    prefs(context).edit().putString("installationId", id).putString("installationKey", key).putBoolean("audio", audio).apply()
    // Turning audio off also stops a running audio service.
    if (!audio) context.stopService(Intent(context, AnnouncementAudioService::class.java))
  }

  /**
   * Returns the response's data object, or null for a bad id, no session, a non-200 status or an
   * expired plain fetch; with receipt set it POSTs the stored credentials to the receipt path.
   */
  fun request(context: Context, id: String, receipt: Boolean = false, session: String? = null): JSONObject? {
    // The id goes into the URL path, so only hex digits and dashes are accepted.
    if (!id.matches(Regex("[a-fA-F0-9-]{36}"))) return null
    val token = session ?: CallSession.read(context) ?: return null
    val url = URL("https://www.app-backend.example/api/mobile/app/messages/$id${if (receipt) "/receipt" else ""}")
    val connection = url.openConnection() as HttpsURLConnection
    try {
      connection.apply {
        connectTimeout = 6000
        readTimeout = 6000
        // Redirects are not followed, so a 3xx status ends as null at the non-200 check.
        instanceFollowRedirects = false
        setRequestProperty("Authorization", "Bearer $token")
        if (receipt) {
          val saved = prefs(context)
          val body = JSONObject()
            .put("installationId", saved.getString("installationId", ""))
            .put("installationKey", saved.getString("installationKey", ""))
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
      }
      val code = connection.responseCode
      // Transient failures throw so the worker can retry
      if (code == 429 || code in 500..599) throw IOException("Temporary announcement request failure")
      if (code != 200) return null
      val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.take(65536)
      val data = JSONObject(text).optJSONObject("data")
      // Receipts skip the expiry check, and a plain fetch with no data or no expiresAt yields null
      // because the chain is not true.
      if (!receipt && data?.optString("expiresAt")?.let { AnnouncementDispatch.unexpired(it) } != true) return null
      return data
    } finally { connection.disconnect() }
  }

  fun channel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Creating a channel whose id already exists keeps the importance the user chose.
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel("sds-admin-v1", "SDS Admin announcements", NotificationManager.IMPORTANCE_HIGH)
    )
  }
  fun intent(context: Context, id: String): PendingIntent {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
    // The id travels in the data URI, and its hashCode as request code keeps one PendingIntent per
    // announcement.
    launch.data = Uri.parse("sds://announcements?id=$id")
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    return PendingIntent.getActivity(context, id.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
  fun receive(context: Context, id: String, type: String?, highPriority: Boolean) {
    // Supplies the audio flag, the notification and session checks, and three callbacks: start the
    // audio service (foreground on O and later), enqueue the worker, or log only the error's class
    // name.
    AnnouncementDispatch.receive(
      id, type, highPriority, prefs(context).getBoolean("audio", false),
      notificationsAllowed(context), CallSession.exists(context),
      {
        val audio = Intent(context, AnnouncementAudioService::class.java).putExtra("campaignId", id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(audio) else context.startService(audio)
      },
      { enqueue(context, id) },
      { error -> Log.w("SdsAnnouncement", "Background audio start unavailable: " + error.javaClass.simpleName) }
    )
  }
  /**
   * This method, markPlayed and show share the object lock, so their read-modify-write of the sets
   * does not interleave within the process.
   */
  @Synchronized fun played(context: Context, id: String): Boolean = prefs(context).getStringSet("played", setOf())?.contains(id) == true

  @Synchronized fun markPlayed(context: Context, id: String) {
    val values = (prefs(context).getStringSet("played", setOf()) ?: setOf()).toMutableSet()
    // Keeps at most 200 ids by dropping from the front of the set's iteration order, and commit
    // writes synchronously.
    values.add(id); while (values.size > 200) values.remove(values.first())
    prefs(context).edit().putStringSet("played", values).commit()
  }

  @Synchronized fun show(context: Context, id: String, message: JSONObject) {
    if (!notificationsAllowed(context)) return
    val saved = prefs(context)
    // An id already shown is not posted again.
    if (saved.getStringSet("seen", setOf())?.contains(id) == true) return
    channel(context)
    val builder = NotificationCompat.Builder(context, "sds-admin-v1")
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(message.optString("title"))
      .setContentText(message.optString("body").ifBlank { "Audio message from SDS Admin" })
      .setStyle(NotificationCompat.BigTextStyle().bigText(message.optString("body").ifBlank { "Audio message from SDS Admin" }))
      .setContentIntent(intent(context, id))
      .setAutoCancel(true)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
    // Audio messages get a Play action that starts the service with manual set, and the data URI
    // keeps each id's intent distinct.
    if (AnnouncementDispatch.audio(message.optString("type"))) {
      val serviceIntent = Intent(context, AnnouncementAudioService::class.java)
        .setAction("PLAY")
        .setData(Uri.parse("sds://announcement-audio/$id"))
        .putExtra("campaignId", id)
        .putExtra("manual", true)
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(context, id.hashCode(), serviceIntent, flags) else PendingIntent.getService(context, id.hashCode(), serviceIntent, flags)
      builder.addAction(android.R.drawable.ic_media_play, "Play audio", pending)
    }
    // Using id.hashCode as the notification id makes a repeat of the same id replace the
    // notification rather than add one.
    context.getSystemService(NotificationManager::class.java).notify(id.hashCode(), builder.build())
    // The id is recorded as seen only after notify returns, so a throwing notify leaves it
    // unmarked.
    val values = (saved.getStringSet("seen", setOf()) ?: setOf()).toMutableSet()
    values.add(id); while (values.size > 200) values.remove(values.first())
    saved.edit().putStringSet("seen", values).apply()
  }

  fun enqueue(context: Context, id: String) {
    // Invalid ids are dropped silently.
    if (!id.matches(Regex("[a-fA-F0-9-]{36}"))) return
    val request = OneTimeWorkRequest.Builder(AnnouncementWorker::class.java)
      .setInputData(Data.Builder().putString("campaignId", id).build())
      .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
      .build()
    // KEEP leaves an already pending or running job for the same id in place instead of adding a
    // duplicate.
    WorkManager.getInstance(context).enqueueUniqueWork("sds-announcement-${id}", ExistingWorkPolicy.KEEP, request)
  }
}
