/*
 * Supplies the reflected KType of a nullable String on each invocation.
 */
package expo.modules.sdscalls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SdsCallsModuleDefinitionLambda63InlinedAsyncFunction37 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
