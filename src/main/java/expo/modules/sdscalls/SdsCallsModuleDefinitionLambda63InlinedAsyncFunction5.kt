/*
 * Singleton no-argument function whose invoke returns the reflected Kotlin type List<String>.
 */
package expo.modules.sdscalls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SdsCallsModuleDefinitionLambda63InlinedAsyncFunction5 :
  Function0<KType> {
  override fun invoke(): KType {
    return typeOf<List<String>>()
  }
}
