package expo.modules.sdscalls

object SdsCallsModuleDefinitionLambda63InlinedFunction17 :
  Function1<Array<Any?>, Unit> {
  override fun invoke(_args: Array<Any?>) {
    // A null, missing or non-String first element throws here, so end is never reached.
    val arg0 = _args[0] as String
    SdsTelecom.end(arg0)
  }
}
