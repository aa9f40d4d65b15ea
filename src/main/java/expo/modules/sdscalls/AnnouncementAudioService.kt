/*
 * Plays queued announcements one at a time as a foreground media service. Each start intent adds
 * an id to the queue, and next() fetches that announcement on a worker thread. Back on the main
 * thread it checks the session, expiry and type, shows the announcement, and then either streams
 * its audio file or speaks its body text. A generation counter, bumped by every finish, stop and
 * destroy, marks which attempt is current, so late callbacks from the worker, player, speech
 * engine or timeout are dropped. finish() releases resources, completes the queue entry and calls
 * next(), and the service stops once the queue is empty.
 */
package expo.modules.sdscalls

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.Locale

import org.json.JSONObject

class AnnouncementAudioService: Service() {
  /**
   * Only touched on the main thread, because start commands and every handler post run there.
   */
  private val queue = AnnouncementPlaybackQueue()
  private val handler = Handler(Looper.getMainLooper())
  private val manager by lazy { getSystemService(AudioManager::class.java) }
  private var wake: PowerManager.WakeLock? = null
  private var focusRequest: AudioFocusRequest? = null
  private var player: MediaPlayer? = null
  private var speech: TextToSpeech? = null
  /**
   * Identifies the current playback attempt; a callback carrying any other value is stale and does
   * nothing.
   */
  private var generation = 0
  private var destroyed = false
  /**
   * Shared by the player, the speech engine and the focus request, so all three present as spoken
   * media.
   */
  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()
  private val focus = AudioManager.OnAudioFocusChangeListener { change ->
    // Any loss of audio focus ends the service.
    if (change < 0) stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Stop clears the queue and bumps the generation, so an in-flight fetch or playback cannot
    // call finish and start the next item.
    if (intent?.action == ACTION_STOP) {
      queue.clear()
      generation++
      stopSelf()
      return START_NOT_STICKY
    }
    val id = intent?.getStringExtra(EXTRA_ID)
    val manual = intent?.getBooleanExtra(EXTRA_MANUAL, false) == true
    // A start without an id stops the service only when nothing is playing.
    if (id == null) {
      if (queue.active == null) stopSelf()
      return START_NOT_STICKY
    }
    // Requires a live service, allowed notifications, the audio preference unless manual, and a
    // stored call session; a refused start stops the service only when nothing is playing.
    if (!allowed(manual) || !CallSession.exists(this)) {
      if (queue.active == null) stopSelf()
      return START_NOT_STICKY
    }
    // Refused when the id is invalid, already played and not manual, a duplicate, or the queue
    // already holds 20.
    if (!queue.add(id, manual, AppAnnouncements.played(this, id))) {
      if (queue.active == null) stopSelf()
      return START_NOT_STICKY
    }
    // Only an idle service posts the placeholder notification; while something plays, the new id
    // just waits in the queue. If going foreground throws, the service stops and nothing starts.
    val shouldPromote = try {
      if (queue.active == null) foreground(id, null)
      true
    } catch (error: Exception) {
      Log.w("SdsAnnouncement", "Audio foreground unavailable: ${error.javaClass.simpleName}")
      stopSelf()
      false
    }
    if (shouldPromote && queue.active == null) next()
    return START_NOT_STICKY
  }

  private fun allowed(manual: Boolean): Boolean {
    if (destroyed || !AppAnnouncements.notificationsAllowed(this)) return false
    // Automatic announcements also need the audio preference, which is off when unset.
    return manual || AppAnnouncements.prefs(this).getBoolean("audio", false)
  }

  /**
   * A null payload gives the receiving placeholder text; a payload supplies the title. The fixed
   * notification id means each call replaces the same notification, and Stop sends ACTION_STOP
   * back to this service.
   */
  private fun foreground(id: String, payload: JSONObject?) {
    AppAnnouncements.channel(this)
    val stopIntent = PendingIntent.getService(
      this,
      8201,
      Intent(this, AnnouncementAudioService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(this, "sds-admin-v1")
      .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
      .setContentTitle(payload?.optString("title")?.ifEmpty { null } ?: "SDS audio announcement")
      .setContentText(
        if (payload == null) "Receiving your announcement..." else
          "Playing your announcement. Tap Stop to end playback."
      )
      .setContentIntent(AppAnnouncements.intent(this, id))
      .setOngoing(true)
      .setSilent(true)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .addAction(android.R.drawable.ic_media_pause, "Stop", stopIntent)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(8201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(8201, notification)
    }
  }

  /**
   * An attempt stays valid only while its generation is current, it is still allowed, and the
   * stored session token equals the one used to fetch it; a changed or cleared session cancels it.
   */
  private fun current(generation: Int, playback: AnnouncementPlayback, token: String): Boolean =
    generation == this.generation && allowed(playback.manual) && CallSession.read(this) == token

  private fun next() {
    // Returns null while an item is active, so a second playback cannot start alongside the first.
    val playback = queue.next()
    if (playback == null) {
      stopSelf()
      return
    }
    val id = playback.id
    val generation = ++this.generation
    // Watchdog: 10 * 60_000 ms is ten minutes, after which finish runs for this generation if
    // nothing ended it first. The wake lock uses the same limit.
    handler.postDelayed({ finish(generation) }, 10 * 60_000L)
    try {
      wake = getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SDS:announcement").apply {
          setReferenceCounted(false)
          acquire(10 * 60_000L)
        }
    } catch (error: Exception) {
      Log.w("SdsAnnouncement", "Audio wake lock unavailable: ${error.javaClass.simpleName}")
      finish(generation)
      return
    }
    // The network fetch runs off the main thread, and its result is posted back so all state
    // changes stay on the main thread.
    Thread {
      val token = CallSession.read(this)
      val payload = try {
        token?.let { AppAnnouncements.request(this, id, session = it) }
      } catch (error: Exception) {
        null
      }
      handler.post {
        // A stop, destroy or timeout during the fetch changed the generation, so this result is
        // dropped.
        if (generation != this.generation || destroyed) return@post
        if (token == null || payload == null || !current(generation, playback, token)) {
          finish(generation)
          return@post
        }
        // A missing expiresAt yields an empty string, which fails parsing and ends the attempt.
        if (!AnnouncementDispatch.unexpired(payload.optString("expiresAt"))) {
          finish(generation)
          return@post
        }
        try {
          AppAnnouncements.show(this, id, payload)
        } catch (error: SecurityException) {
          finish(generation)
          return@post
        }
        if (!AnnouncementDispatch.audio(payload.optString("type"))) {
          finish(generation)
          return@post
        }
        // The played check from add is repeated after the fetch, and manual replays skip it.
        if (!playback.manual && AppAnnouncements.played(this, id)) {
          finish(generation)
          return@post
        }
        try {
          // Replaces the placeholder notification with the announcement's title before audio
          // starts.
          foreground(id, payload)
          if (!requestFocus()) {
            finish(generation)
            return@post
          }
          // Type "audio" streams a file; "voice" is spoken from the body text.
          if (payload.optString("type") == "audio") {
            playFile(generation, playback, token)
          } else {
            speak(generation, playback, token, payload.optString("body"))
          }
        } catch (error: Exception) {
          Log.w("SdsAnnouncement", "Audio playback unavailable: ${error.javaClass.simpleName}")
          finish(generation)
        }
      }
      // Runs on the worker right after the post is queued, not after it runs, and any failure is
      // ignored.
      if (payload != null && token != null) {
        try { AppAnnouncements.request(this, id, true, token) } catch (error: Exception) { }
      }
    }.start()
  }

  private fun requestFocus(): Boolean {
    // Refuses while the device is in a phone or communication call, so playback does not start
    // over a call.
    if (manager.mode in listOf(AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION)) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Transient gain that lets other audio duck; focus changes reach the listener on the main
      // handler.
      focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(focus, handler)
        .build()
      if (manager.requestAudioFocus(checkNotNull(focusRequest)) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        return false
      }
    } else {
      @Suppress("DEPRECATION")
      if (manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        return false
      }
    }
    return true
  }

  private fun playFile(generation: Int, playback: AnnouncementPlayback, token: String) {
    try {
      player = MediaPlayer().apply {
        setAudioAttributes(attributes)
        // The session token is sent as a bearer header, so streaming needs the same session used
        // for the fetch.
        setDataSource(
          this@AnnouncementAudioService,
          Uri.parse("https://api.example/api/mobile/app/messages/${playback.id}/audio"),
          mapOf("Authorization" to "Bearer $token")
        )
        // Session and permission are rechecked after async preparation, and the item is marked
        // played only once playback starts.
        setOnPreparedListener { prepared ->
          if (current(generation, playback, token)) {
            prepared.start()
            AppAnnouncements.markPlayed(this@AnnouncementAudioService, playback.id)
          } else {
            finish(generation)
          }
        }
        setOnCompletionListener { finish(generation) }
        // Returning true marks the error handled, so the completion listener is not called as
        // well.
        setOnErrorListener { _, _, _ -> finish(generation); true }
        prepareAsync()
      }
    } catch (error: Exception) {
      Log.w("SdsAnnouncement", "Audio preparation failed: ${error.javaClass.simpleName}")
      finish(generation)
    }
  }

  private fun speak(generation: Int, playback: AnnouncementPlayback, token: String, body: String) {
    // Bodies longer than the engine's input limit are cut to that length.
    val text = body.take(TextToSpeech.getMaxSpeechInputLength())
    if (text.isBlank()) {
      finish(generation)
      return
    }
    // Engine setup is asynchronous; its result is posted to the main handler and checked like the
    // fetch result.
    speech = TextToSpeech(this) { status ->
      handler.post {
        if (generation != this.generation || destroyed) return@post
        if (status != TextToSpeech.SUCCESS || !current(generation, playback, token)) {
          finish(generation)
          return@post
        }
        val engine = speech
        if (engine == null) {
          finish(generation)
          return@post
        }
        // Any character in U+0900–U+097F selects Hindi (India), otherwise English (India); if that
        // voice is missing or unsupported, the device default is used.
        val devanagari = Regex("[\u0900-\u097F]").containsMatchIn(text)
        val locale = if (devanagari) Locale("hi", "IN") else Locale("en", "IN")
        val language = engine.setLanguage(locale)
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
          engine.setLanguage(Locale.getDefault())
        }
        engine.setAudioAttributes(attributes)
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
          override fun onStart(utteranceId: String?) = Unit
          // Progress callbacks arrive off the main thread, so they post finish to the handler.
          override fun onDone(utteranceId: String?) { handler.post { finish(generation) } }
          @Deprecated("Deprecated in Java")
          override fun onError(utteranceId: String?) { handler.post { finish(generation) } }
        })
        // QUEUE_FLUSH drops anything the engine still had queued, and the announcement id serves
        // as the utterance id.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, playback.id) == TextToSpeech.SUCCESS) {
          AppAnnouncements.markPlayed(this, playback.id)
        } else {
          finish(generation)
        }
      }
    }
  }

  private fun finish(generation: Int) {
    // The first finish for a generation wins; any later call for the same attempt does nothing.
    if (generation != this.generation || destroyed) return
    // Bumped before cleanup so callbacks fired while releasing the player or engine are already
    // stale.
    this.generation++
    cleanup()
    queue.complete()
    next()
  }

  private fun cleanup() {
    // Cancels the watchdog and any result still waiting to be posted.
    handler.removeCallbacksAndMessages(null)
    player?.release()
    player = null
    speech?.stop()
    speech?.shutdown()
    speech = null
    if (wake?.isHeld == true) wake?.release()
    wake = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { manager.abandonAudioFocusRequest(it) }
    } else {
      @Suppress("DEPRECATION")
      manager.abandonAudioFocus(focus)
    }
    focusRequest = null
  }

  override fun onDestroy() {
    // The flag and the bump turn every pending worker post and engine callback into a no-op after
    // destruction.
    destroyed = true
    generation++
    queue.clear()
    cleanup()
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val ACTION_STOP = "STOP"
    private const val EXTRA_ID = "campaignId"
    private const val EXTRA_MANUAL = "manual"
  }
}
