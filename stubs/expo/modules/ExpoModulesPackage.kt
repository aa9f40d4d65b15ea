// Stand-in for Expo's modules package (what autolinking lists): creates each module, gives it its
// app context, runs its OnCreate and forwards the host's foreground, background, activity results
// and end to its definition.
package expo.modules

import android.app.Activity
import android.content.Intent
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload

class ExpoModulesPackage(private vararg val modules: Class<out Module>) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = modules.map { type ->
    type.getDeclaredConstructor().newInstance().also { module ->
      module.appContext = AppContext(reactContext)
      val definition = module.definitionData
      definition.onCreate()
      reactContext.addLifecycleEventListener(object : LifecycleEventListener {
        override fun onHostResume() = definition.onForeground()
        override fun onHostPause() = definition.onBackground()
        override fun onHostDestroy() = definition.onDestroy()
      })
      reactContext.addActivityEventListener(object : ActivityEventListener {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
          definition.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data))
      })
    }
  }
}
