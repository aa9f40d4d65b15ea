// Stand-in for Expo's Module: its definition, its app context and its events. The host calls a
// function by name through invoke, creates its view and delivers the view's props.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise as HostPromise
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module : NativeModule {
  lateinit var appContext: AppContext
    internal set
  internal val definitionData: ModuleDefinitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  override fun getName(): String = definitionData.name

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)

  /** The functions the script may call, by name. */
  val functions: Set<String> get() = definitionData.functions.keys

  override fun invoke(function: String, args: Array<Any?>, promise: HostPromise?): Any? {
    val spec = definitionData.functions[function] ?: throw IllegalArgumentException("No function $function on $name")
    if (!spec.async) return spec.call(args, null)
    val host = checkNotNull(promise) { "$function is async and needs a promise" }
    return spec.call(args, object : Promise {
      override fun resolve(value: Any?) = host.resolve(value)
      override fun reject(code: String, message: String?, cause: Throwable?) = host.reject(code, message, cause)
    })
  }

  fun createView(context: Context): View {
    val view = checkNotNull(definitionData.view) { "$name has no view" }
    return view.type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
  }

  fun updateProps(view: View, props: Map<String, Any?>) = checkNotNull(definitionData.view).update(view, props)

  fun destroyView(view: View) = checkNotNull(definitionData.view).destroy(view)
}
