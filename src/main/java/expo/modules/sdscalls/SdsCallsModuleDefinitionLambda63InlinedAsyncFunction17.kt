/*
 * Supplies the reflected KType of non-nullable Boolean on each invocation.
 */
package expo.modules.sdscalls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SdsCallsModuleDefinitionLambda63InlinedAsyncFunction17 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
