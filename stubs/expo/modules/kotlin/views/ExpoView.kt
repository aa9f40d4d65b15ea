// Stand-in for Expo's ExpoView and its EventDispatcher: a view whose events reach the script's
// listeners.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import kotlin.properties.ReadOnlyProperty

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)

fun interface ViewEvent {
  operator fun invoke(body: Map<String, Any?>)
}

@Suppress("FunctionName")
fun EventDispatcher() = ReadOnlyProperty<ExpoView, ViewEvent> { view, property ->
  ViewEvent { body -> view.appContext.emit(property.name, body) }
}
