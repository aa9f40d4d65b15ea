package com.jaldetix.app

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactMethod
import expo.modules.kotlin.modules.Module
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the app started under Robolectric as Android starts it (the
 * manifest's MainApplication, then MainActivity through its delegate), then the modules that came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactNativeHost
    println("Started ${activity.javaClass.name} with component \"${host.component}\"")
    host.modules.forEach { module ->
      val functions = (module as? Module)?.functions
        ?: module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.map { it.name }
      println("${module.name}: ${functions.sorted().joinToString()}")
    }
  }
}
