/*
 * Tracks incoming self-managed Telecom calls by id and keeps each call's entry in step with the
 * Connection that Telecom later creates for it. incoming() records an Entry and asks
 * TelecomManager to add the call; attach() then links the connection. show(), answerRequested(),
 * setCampaignSpeaker() and end() read and update both shared maps. Every Connection change is
 * posted to the main looper, so entry flags written from any thread are read there later.
 */
package expo.modules.sdscalls

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal object SdsTelecom {
  /**
   * Per-call record; the activity is held weakly so a tracked call does not keep a finished
   * Activity reachable.
   */
  class Entry(
    val id: String,
    val name: String,
    val expires: Long,
    activity: Activity?,
  ) {
    val activity: WeakReference<Activity>? = activity?.let(::WeakReference)

    /**
     * Flags are volatile because callers write them on their own threads and main-thread posts
     * read them.
     */
    @Volatile
    var answeredHere: Boolean = false

    @Volatile
    var shown: Boolean = false

    @Volatile
    var campaignAudio: Boolean = false

    @Volatile
    var requestedSpeaker: Boolean? = null
  }

  private val app = Handler(Looper.getMainLooper())
  private val entries = ConcurrentHashMap<String, Entry>()
  private val connections = ConcurrentHashMap<String, SdsConnection>()

  /**
   * Receives (id, speaker, error) from reportAudioRoute, only for calls whose campaign audio was
   * enabled.
   */
  var audioRouteChanged: ((String, Boolean, String?) -> Unit)? = null

  private fun account(context: Context) = PhoneAccountHandle(
    ComponentName(context, SdsConnectionService::class.java),
    "sds-voice-v1",
  )

  /**
   * Returns true when the call is already tracked or was handed to Telecom. Returns false below
   * API 26, or when registering or adding throws; in that case the entry is removed so a later
   * retry can register again.
   */
  fun incoming(context: Context, id: String, name: String, expires: Long, activity: Activity?): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    if (entries.containsKey(id)) return true
    // putIfAbsent settles a race where two callers both pass the containsKey check; the name is
    // cut to 100 characters.
    if (entries.putIfAbsent(id, Entry(id, name.take(100), expires, activity)) != null) return true
    return try {
      val telecom = context.getSystemService(TelecomManager::class.java) ?: error("Telecom unavailable")
      val handle = account(context)
      telecom.registerPhoneAccount(
        PhoneAccount.builder(handle, "Northwind Voice")
          .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
          .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_SIP))
          .build(),
      )
      val extras = Bundle().apply { putString("sdsCallId", id) }
      telecom.addNewIncomingCall(
        handle,
        Bundle().apply {
          putParcelable(
            TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
            Uri.fromParts(PhoneAccount.SCHEME_SIP, "$id@sds.invalid", null),
          )
          putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras)
          putString("sdsCallId", id)
        },
      )
      true
    } catch (_: Exception) {
      entries.remove(id)
      false
    }
  }

  fun entry(id: String): Entry? = entries[id]
  /**
   * If the answer came before the connection existed, it is activated here. answerRequested covers
   * the opposite order, so either order ends with an active connection.
   */
  fun attach(id: String, connection: SdsConnection) {
    connections[id] = connection
    val entry = entries[id] ?: return
    if (!entry.answeredHere) return
    app.post {
      connection.setActive()
      connection.applyCampaignRoute()
    }
  }

  fun setCampaignSpeaker(id: String, speaker: Boolean): Boolean {
    val entry = entries[id] ?: return false
    entry.campaignAudio = true
    app.post {
      // Skips the update if the call ended, or was replaced by a new entry with the same id,
      // before this post ran.
      if (entries[id] !== entry) return@post
      entry.requestedSpeaker = speaker
      connections[id]?.let {
        it.publishCampaignRoute()
        it.applyCampaignRoute()
      }
    }
    return true
  }
  fun reportAudioRoute(id: String, speaker: Boolean, error: String? = null) {
    if (entries[id]?.campaignAudio == true) audioRouteChanged?.invoke(id, speaker, error)
  }
  fun hasCall(id: String) = entries.containsKey(id)
  /**
   * True while any call is unexpired or has been answered here.
   */
  fun hasIncoming() = entries.values.any { it.expires > System.currentTimeMillis() || it.answeredHere }
  fun answeredHere(id: String) = entries[id]?.answeredHere == true

  fun show(context: Context, id: String) {
    app.post {
      val call = entries[id] ?: return@post
      // A call that expired before it could be shown is ended as missed rather than rung.
      if (call.expires <= System.currentTimeMillis()) return@post end(id, DisconnectCause.MISSED)
      // shown stops repeated show calls from starting the ringing twice.
      if (call.shown || call.answeredHere) return@post
      call.shown = true
      CallRingingService.start(context, id, call.name, call.expires)
      val host = call.activity?.get()
      // The full-screen screen opens only over a live, focused host; otherwise only the ringing
      // service alerts.
      if (host != null && !host.isFinishing && !host.isDestroyed && host.hasWindowFocus()) {
        host.startActivity(CallNotifications.screen(host, id, call.name, call.expires))
      }
    }
  }

  fun answerRequested(id: String) {
    entries[id]?.answeredHere = true
    app.post {
      val connection = connections[id] ?: return@post
      if (connection.state == Connection.STATE_DISCONNECTED) return@post
      connection.setActive()
      connection.applyCampaignRoute()
    }
  }

  fun end(id: String, reason: Int = DisconnectCause.REMOTE) {
    // The entry is removed first so later show or answer posts find nothing. With no attached
    // connection, there is nothing to disconnect.
    entries.remove(id)
    val connection = connections.remove(id) ?: return
    app.post {
      if (connection.state != Connection.STATE_DISCONNECTED) connection.setDisconnected(DisconnectCause(reason))
      connection.destroy()
    }
  }

  fun denied(context: Context, id: String) {
    end(id, DisconnectCause.BUSY)
    context.sendBroadcast(Intent(context, DeclineReceiver::class.java).putExtra("callId", id))
  }
}
