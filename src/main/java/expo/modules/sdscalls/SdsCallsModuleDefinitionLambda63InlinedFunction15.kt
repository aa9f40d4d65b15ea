package expo.modules.sdscalls

object SdsCallsModuleDefinitionLambda63InlinedFunction15 :
  Function1<Array<Any?>, Any?> {
  override fun invoke(_args: Array<Any?>): Any? {
    // Both casts run before the call. A bad second element still aborts, even when the first is
    // valid.
    val arg0 = _args[0] as String
    val arg1 = _args[1] as Boolean
    // Whatever setCampaignSpeaker returns is handed back unchanged as Any?, unlike the
    // Unit-returning handlers.
    return SdsTelecom.setCampaignSpeaker(arg0, arg1)
  }
}
