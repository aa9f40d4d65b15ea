package expo.modules.sdscalls

object SdsCallsModuleDefinitionLambda63InlinedFunction12 :
  Function1<Array<Any?>, Unit> {
  override fun invoke(_args: Array<Any?>) {
    val arg0 = _args[0] as String
    SdsTelecom.answerRequested(arg0)
  }
}
