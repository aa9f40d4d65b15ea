package expo.modules.sdscalls

object MarkCallAnsweredFunction :
  Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    val callId = args[0] as String
    SdsTelecom.answerRequested(callId)
  }
}
