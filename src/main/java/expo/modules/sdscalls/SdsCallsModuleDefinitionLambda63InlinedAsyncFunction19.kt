/*
 * Supplies the reflected KType of non-nullable String on each invocation.
 */
package expo.modules.sdscalls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SdsCallsModuleDefinitionLambda63InlinedAsyncFunction19 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
