/*
 * Emits an onCallAction event with an empty payload each time it is invoked.
 */
package expo.modules.sdscalls

class CallActionHandler(private val module: SdsCallsModule) : () -> Unit {
  override fun invoke() {
    module.sendEvent("onCallAction", emptyMap<String, Any?>())
  }
}
