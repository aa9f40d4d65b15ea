package expo.modules.sdscalls

object EndSystemCallFunction :
  Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    // A null, missing or non-String first element throws here, so end is never reached.
    val callId = args[0] as String
    SdsTelecom.end(callId)
  }
}
