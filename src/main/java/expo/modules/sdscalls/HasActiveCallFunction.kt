/*
 * Reports whether a call is ringing or an incoming one is pending.
 */
package expo.modules.sdscalls

class HasActiveCallFunction : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>) = CallRingingService.hasCall() || SdsTelecom.hasIncoming()
}
