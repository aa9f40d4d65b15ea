/*
 * Supplies the reflected KType of non-nullable Int on each invocation.
 */
package expo.modules.sdscalls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SdsCallsModuleDefinitionLambda63InlinedAsyncFunction25 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
