/*
 * Reads a call id and speaker flag from positional args and returns
 * SdsTelecom.setCampaignSpeaker's result.
 */
package expo.modules.sdscalls

object SetCampaignSpeakerFunction :
  Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // Fewer than two args, a null or a non-String first element throws before SdsTelecom is
    // reached.
    val callId = args[0] as String
    val speakerOn = args[1] as Boolean
    return SdsTelecom.setCampaignSpeaker(callId, speakerOn)
  }
}
