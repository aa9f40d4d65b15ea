/*
 * Drives one self-managed Telecom connection for one SdsTelecom entry: it starts ringing, forwards
 * the user's answer, reject, disconnect and silence actions to CallActions, DeclineReceiver and
 * CallRingingService, and applies speaker requests stored in entry.requestedSpeaker. On Android 14
 * and later, routing goes through the reported call endpoints. Older versions use the deprecated
 * audio state and setAudioRoute. Every route change, success or failure is reported through
 * SdsTelecom.reportAudioRoute. Each endpoint or audio-state callback calls applyCampaignRoute
 * again, so a request that could not be applied earlier is retried then.
 */
package expo.modules.sdscalls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.TelecomManager

internal class SdsConnection(private val context: Context, private val entry: SdsTelecom.Entry) : Connection() {
  /**
   * True while an endpoint change is pending; applyCampaignRoute does nothing until onResult or
   * onError clears it.
   */
  private var routing = false
  /**
   * Last known speaker state, sent with every route report, including failure reports.
   */
  private var currentSpeaker = false
  /**
   * Latest endpoint list from onAvailableCallEndpointsChanged; it stays empty until Telecom first
   * reports endpoints.
   */
  private var endpoints: List<CallEndpoint> = emptyList()

  init {
    // Self-managed VoIP call that starts out ringing.
    connectionProperties = PROPERTY_SELF_MANAGED
    audioModeIsVoip = true
    setCallerDisplayName(entry.name, TelecomManager.PRESENTATION_ALLOWED)
    setAddress(Uri.fromParts("sip", "${entry.id}@sds.invalid", null), TelecomManager.PRESENTATION_ALLOWED)
    setRinging()
  }

  fun publishCampaignRoute() {
    SdsTelecom.reportAudioRoute(entry.id, currentSpeaker)
  }

  fun applyCampaignRoute() {
    // Only the currently registered, answered and not yet disconnected connection may
    // change the audio route, and never while a route change is still in flight.
    if (SdsTelecom.entry(entry.id) !== entry || !entry.campaignAudio || !entry.answeredHere || routing || state == STATE_DISCONNECTED) return
    // A null request means nothing is pending, so the method stops here.
    val desired = entry.requestedSpeaker ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val target = if (desired) {
        endpoints.firstOrNull { it.endpointType == CallEndpoint.TYPE_SPEAKER }
      } else {
        // Keep the current endpoint if it is not the speaker, otherwise prefer a wired
        // headset, then Bluetooth, then the earpiece.
        endpoints.firstOrNull { it == currentCallEndpoint && it.endpointType != CallEndpoint.TYPE_SPEAKER }
          ?: endpoints.firstOrNull { it.endpointType == CallEndpoint.TYPE_WIRED_HEADSET }
          ?: endpoints.firstOrNull { it.endpointType == CallEndpoint.TYPE_BLUETOOTH }
          ?: endpoints.firstOrNull { it.endpointType == CallEndpoint.TYPE_EARPIECE }
      }
      if (target == null) {
        // Without any reported endpoints the request is kept for the next endpoint update.
        if (endpoints.isNotEmpty()) {
          entry.requestedSpeaker = null
          SdsTelecom.reportAudioRoute(entry.id, currentSpeaker, "This call audio output is unavailable.")
        }
        return
      }
      // The request is cleared before the switch starts, so the re-run after the outcome acts only
      // on a request that arrived in the meantime.
      entry.requestedSpeaker = null
      routing = true
      try {
        requestCallEndpointChange(
          target,
          context.mainExecutor,
          object : OutcomeReceiver<Void, CallEndpointException> {
            override fun onResult(result: Void?) {
              routing = false
              // The reported state is read from the actual current endpoint rather than the
              // target, so a switch that landed elsewhere is reported truthfully.
              currentSpeaker = currentCallEndpoint?.endpointType == CallEndpoint.TYPE_SPEAKER
              SdsTelecom.reportAudioRoute(entry.id, currentSpeaker)
              // Requests made while routing was true were skipped, so they are picked up here.
              applyCampaignRoute()
            }

            override fun onError(error: CallEndpointException) {
              routing = false
              SdsTelecom.reportAudioRoute(entry.id, currentSpeaker, "Unable to switch call audio. Please try again.")
              applyCampaignRoute()
            }
          },
        )
      } catch (error: Exception) {
        // A synchronous failure only reports the error; it does not run applyCampaignRoute again.
        routing = false
        SdsTelecom.reportAudioRoute(entry.id, currentSpeaker, "Unable to switch call audio. Please try again.")
      }
      return
    }

    @Suppress("DEPRECATION")
    val state = callAudioState ?: return
    entry.requestedSpeaker = null
    // Example: a request for false while on Bluetooth keeps Bluetooth, but a request for false
    // while on the speaker goes to wired or earpiece.
    val desiredRoute = when {
      desired -> CallAudioState.ROUTE_SPEAKER
      state.route == CallAudioState.ROUTE_BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
      else -> CallAudioState.ROUTE_WIRED_OR_EARPIECE
    }
    @Suppress("DEPRECATION")
    try { setAudioRoute(desiredRoute) } catch (error: Exception) {
      SdsTelecom.reportAudioRoute(entry.id, currentSpeaker, "Unable to switch call audio. Please try again.")
    }
  }

  // Before Android 14 the route is tracked through call audio state updates.
  @Suppress("DEPRECATION")
  override fun onCallAudioStateChanged(state: CallAudioState) {
    // On Android 14 and later, onCallEndpointChanged tracks the route instead, so each change is
    // not reported twice.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    currentSpeaker = state.route == CallAudioState.ROUTE_SPEAKER
    SdsTelecom.reportAudioRoute(entry.id, currentSpeaker)
    applyCampaignRoute()
  }

  override fun onAvailableCallEndpointsChanged(availableEndpoints: List<CallEndpoint>) {
    // A copy is kept so the stored list does not depend on the caller's list.
    endpoints = availableEndpoints.toList()
    applyCampaignRoute()
  }

  override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
    currentSpeaker = callEndpoint.endpointType == CallEndpoint.TYPE_SPEAKER
    SdsTelecom.reportAudioRoute(entry.id, currentSpeaker)
    applyCampaignRoute()
  }

  override fun onShowIncomingCallUi() = SdsTelecom.show(context, entry.id)

  override fun onAnswer() {
    CallActions.answer(context, entry.id, entry.expires)
  }

  override fun onAnswer(videoState: Int) = onAnswer()

  /**
   * Rejecting sends a broadcast to DeclineReceiver carrying the call id as "callId".
   */
  override fun onReject() = context.sendBroadcast(Intent(context, DeclineReceiver::class.java).putExtra("callId", entry.id))

  override fun onReject(replyMessage: String?) = onReject()

  override fun onAbort() = onReject()

  /**
   * Hanging up a call that is still ringing counts as a decline; otherwise the call is ended.
   */
  override fun onDisconnect() = if (state == STATE_RINGING) onReject() else CallActions.end(context, entry.id)

  override fun onSilence() = CallRingingService.silence(entry.id)
}
