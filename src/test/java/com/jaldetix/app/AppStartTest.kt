/*
 * Starts the app under Robolectric through TestHost and checks what comes up: the splash screen's
 * activity, the React component, the module order, and how Back behaves on Android 11 and on newer
 * releases. Each test calls TestHost.start() itself, so any Build.VERSION change has to come
 * before that call.
 */
package com.jaldetix.app

import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test fun startRegistersModulesAndOpensMain() {
    val activity = TestHost.start().get()
    val host = TestHost.app.reactNativeHost
    assertSame(activity, SplashScreenManager.activity)
    assertEquals("main", host.component)
    assertEquals(listOf("SdsCalls", "SdsAds", "SdsPhoto", "PdfThumbnail"), host.modules.map { it.name })
    assertTrue("showIncoming" in (host.getModule("SdsCalls") as Module).functions)
    assertSame(activity, host.reactApplicationContext.currentActivity)
  }

  @Test fun backOnAndroid11MovesTaskBack() {
    // SDK_INT is forced to 30 before start, so the activity runs as on Android 11, where Back is
    // expected to move the task back rather than finish it.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val activity = TestHost.start().get()
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test fun backOnNewerAndroidTakesDefaultPath() {
    val activity = TestHost.start().get()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }
}
