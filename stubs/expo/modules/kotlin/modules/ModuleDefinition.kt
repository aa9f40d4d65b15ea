// Stand-in for Expo's module definition DSL: the calls that the app's modules make.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import java.util.concurrent.Executors
import kotlin.reflect.KClass

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class FunctionSpec(private val types: List<KClass<*>>, private val body: (Array<Any?>) -> Any?, val async: Boolean) {
  val takesPromise = types.lastOrNull() == Promise::class
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues): FunctionSpec = apply { this.queue = queue }

  /** Plain functions run on the caller's thread, async ones on their queue. */
  fun call(args: Array<Any?>, promise: Promise?): Any? {
    // Unlike Expo, which rejects a call whose arguments don't match, nothing is checked here: a
    // missing argument becomes null and a wrong type fails only at the body's cast.
    val values = Array(types.size) { i -> if (types[i] == Promise::class) promise else convert(args.getOrNull(i), types[i]) }
    if (!async) return body(values)
    val settled = checkNotNull(promise)
    // The function's result or exception settles the promise, unless the function takes it.
    val run = Runnable {
      try {
        val result = body(values)
        if (!takesPromise) settled.resolve(result.takeUnless { it == Unit })
      } catch (error: Exception) {
        settled.reject((error as? CodedException)?.code ?: "ERR_UNEXPECTED", error.message, error)
      }
    }
    if (queue == Queues.MAIN) {
      if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
    } else {
      background.execute(run)
    }
    return null
  }

  private companion object {
    val background = Executors.newCachedThreadPool()
  }
}

// Script numbers arrive as doubles.
internal fun convert(value: Any?, type: KClass<*>): Any? = when {
  // Only numbers are converted here; Expo also turns maps into records and strings into enums,
  // which pass through unchanged in this stub.
  value is Number && type == Int::class -> value.toInt()
  value is Number && type == Long::class -> value.toLong()
  value is Number && type == Double::class -> value.toDouble()
  else -> value
}

class ViewDefinition<T : View>(val type: KClass<T>) {
  private val props = mutableMapOf<String, (View, Any?) -> Unit>()
  private var updated: (T) -> Unit = {}
  private var destroyed: (T) -> Unit = {}
  val events = mutableListOf<String>()

  fun Events(vararg names: String) { events += names }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) = prop(name, P::class) { view, value ->
    body(view as T, value as P)
  }

  fun prop(name: String, type: KClass<*>, body: (View, Any?) -> Unit) { props[name] = { view, value -> body(view, convert(value, type)) } }

  fun OnViewDidUpdateProps(body: (T) -> Unit) { updated = body }

  fun OnViewDestroys(body: (T) -> Unit) { destroyed = body }

  @Suppress("UNCHECKED_CAST")
  internal fun update(view: View, values: Map<String, Any?>) {
    values.forEach { (name, value) -> props[name]?.invoke(view, value) }
    updated(view as T)
  }

  @Suppress("UNCHECKED_CAST")
  internal fun destroy(view: View) = destroyed(view as T)
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionSpec>,
  val view: ViewDefinition<*>?,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val onForeground: () -> Unit,
  val onBackground: () -> Unit,
  val onActivityResult: (Activity, OnActivityResultPayload) -> Unit,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  val functions = mutableMapOf<String, FunctionSpec>()
  private var view: ViewDefinition<*>? = null
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private var onForeground: () -> Unit = {}
  private var onBackground: () -> Unit = {}
  private var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

  fun Name(value: String) { name = value }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnActivityEntersForeground(body: () -> Unit) { onForeground = body }
  fun OnActivityEntersBackground(body: () -> Unit) { onBackground = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }

  fun <T : View> View(type: KClass<T>, body: ViewDefinition<T>.() -> Unit) { view = ViewDefinition(type).apply(body) }

  fun add(name: String, types: List<KClass<*>>, async: Boolean, body: (Array<Any?>) -> Any?) =
    FunctionSpec(types, body, async).also { functions[name] = it }

  // Functions with arguments are member extensions, so that a lambda without arguments picks the
  // member overload first.
  @Suppress("UNCHECKED_CAST") inline fun <reified R> Function(name: String, noinline body: () -> R) =
    add(name, listOf(), false) { body() }
  @Suppress("UNCHECKED_CAST") inline fun <reified P0, reified R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class), false) { body(it[0] as P0) }
  @Suppress("UNCHECKED_CAST") inline fun <reified P0, reified P1, reified R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class, P1::class), false) { body(it[0] as P0, it[1] as P1) }
  @Suppress("UNCHECKED_CAST") inline fun <reified P0, reified P1, reified P2, reified R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class, P1::class, P2::class), false) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  @Suppress("UNCHECKED_CAST") inline fun <reified R> AsyncFunction(name: String, noinline body: () -> R) =
    add(name, listOf(), true) { body() }
  @Suppress("UNCHECKED_CAST") inline fun <reified P0, reified R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class), true) { body(it[0] as P0) }
  @Suppress("UNCHECKED_CAST") inline fun <reified P0, reified P1, reified R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class, P1::class), true) { body(it[0] as P0, it[1] as P1) }
  @Suppress("UNCHECKED_CAST") inline fun <reified P0, reified P1, reified P2, reified R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class, P1::class, P2::class), true) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  /**
   * There is no four-parameter AsyncFunction and no Function beyond three, though Expo's DSL takes
   * up to eight.
   */
  @Suppress("UNCHECKED_CAST") inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1, P2, P3, P4) -> R) =
    add(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class), true) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  fun build() = ModuleDefinitionData(name, events, functions, view, onCreate, onDestroy, onForeground, onBackground, onActivityResult)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()
