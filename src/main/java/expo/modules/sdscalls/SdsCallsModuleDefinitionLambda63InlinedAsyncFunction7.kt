/*
 * Singleton no-argument function whose invoke returns the non-nullable reflected Kotlin String
 * type.
 */
package expo.modules.sdscalls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SdsCallsModuleDefinitionLambda63InlinedAsyncFunction7 :
  Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
