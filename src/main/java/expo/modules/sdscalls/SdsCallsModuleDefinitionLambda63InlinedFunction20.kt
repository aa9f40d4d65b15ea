/*
 * Singleton no-argument function whose invoke returns the non-nullable reflected Kotlin Double
 * type.
 */
package expo.modules.sdscalls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SdsCallsModuleDefinitionLambda63InlinedFunction20 :
  Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}
