/*
 * Turns each audio-route callback into an onCallAudioRoute event holding callId, speaker and a
 * possibly null error.
 */
package expo.modules.sdscalls

class AudioRouteHandler(private val module: SdsCallsModule) : (String, Boolean, String?) -> Unit {
  override fun invoke(callId: String, speaker: Boolean, error: String?) {
    module.sendEvent(
      "onCallAudioRoute",
      mapOf("callId" to callId, "speaker" to speaker, "error" to error)
    )
  }
}
