/*
 * Robolectric tests that call the SdsCalls module by name through TestHost, as the script would,
 * and check what each call leaves behind: started intents, installed-package state, window flags
 * and stored preferences. Each test gets a new MainActivity from start(). TestHost.async waits for
 * the promise while running the main looper, and TestHost.call returns a plain function's result
 * at once.
 */
package com.jaldetix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import expo.modules.sdscalls.AppAnnouncements
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The SdsCalls functions for the PAN service, UPI, the window, the device and full-screen calls. */
@RunWith(RobolectricTestRunner::class)
class SdsCallsFunctionsTest {
  private val app get() = TestHost.app
  private lateinit var activity: Activity
  /**
   * Each read takes the next started activity off Robolectric's queue, so a second read sees the
   * following intent, and null means nothing more was started.
   */
  private val started get() = shadowOf(app).nextStartedActivity
  private val attempt = "0123abcd-0123-abcd-0123-0123456789ab"
  private val owner = "abcdef0123456789abcdef01"

  @Before fun start() {
    activity = TestHost.start().get()
  }

  private fun install(name: String) = shadowOf(app.packageManager).installPackage(
    PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true } },
  )

  @Test fun panBrowserOpensHttpsInChromeOnly() {
    assertEquals(true, TestHost.async("SdsCalls", "openPanBrowser", "https://verify.example.in/pan?id=1").value)
    assertEquals("com.android.chrome", started.`package`)
    // These are refused: a plain http link, an IP address as host, and a link carrying user info.
    for (bad in listOf("http://verify.example.in/", "https://10.0.0.1/pan", "https://user@verify.example.in/")) {
      assertEquals(bad, "ERR_UNEXPECTED", TestHost.async("SdsCalls", "openPanBrowser", bad).code)
    }
    // The accepted link's intent was already taken at the check above, so null shows that none of
    // the three refused links started anything.
    assertNull(started)
  }

  @Test fun panAppsReportInstalledStateAndOpenStore() {
    // With only this package installed, the test expects the installed flags true then false, so
    // this app comes first in the list, and ready stays false.
    install("protean.assisted.ekyc")
    val apps = TestHost.async("SdsCalls", "getPanApps").value as Map<*, *>
    assertEquals(false, apps["ready"])
    assertEquals(listOf(true, false), (apps["apps"] as List<*>).map { (it as Map<*, *>)["installed"] })
    TestHost.async("SdsCalls", "installPanApp", "com.nsdl.panservicedriver")
    assertEquals("market://details?id=com.nsdl.panservicedriver", started.dataString)
    // A package outside the PAN app list is refused rather than sent to the store.
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "installPanApp", "com.other.app").code)
  }

  private fun openPan(auth: String = "token") = TestHost.Settled().also {
    app.reactNativeHost.getModule("SdsCalls").invoke("openPanService", arrayOf(auth, owner, attempt, owner), it)
    // The promise is not settled when the session opens; it settles only after the driver's result
    // comes back. The wait therefore ends either on an early settle (an error) or once an activity
    // is started for a result.
    TestHost.until { it.settled || shadowOf(activity).peekNextStartedActivityForResult() != null }
  }

  @Test fun panServiceResultIsStoredResolvedAndAcknowledged() {
    install("protean.assisted.ekyc")
    install("com.nsdl.panservicedriver")
    val opened = openPan()
    // Taking the started intent here also removes it, so later reads see only new requests.
    val driver = shadowOf(activity).nextStartedActivityForResult
    assertEquals("token", driver.intent.getStringExtra("authorization"))
    // While the first session waits for its result, a second open is refused.
    assertEquals("PAN_BUSY", openPan().await().code)
    // The result reaches the module through the activity's onActivityResult, which the
    // ReactActivity stub passes on to the context's listeners.
    shadowOf(activity).receiveResult(driver.intent, Activity.RESULT_OK, Intent().putExtra("data", "done"))
    assertEquals(attempt, (opened.await().value as Map<*, *>)["attemptId"])
    assertEquals("done", (TestHost.async("SdsCalls", "getPanResult").value as Map<*, *>)["data"])
    assertEquals("a stored result blocks a new session", "PAN_BUSY", openPan().await().code)
    // Acknowledging with the same attempt id clears the stored result, so the getPanResult call
    // below gives null.
    TestHost.async("SdsCalls", "acknowledgePanResult", attempt)
    assertNull(TestHost.async("SdsCalls", "getPanResult").value)
    // With nothing pending or stored, a blank authorization is refused as a bad session, not as
    // busy.
    assertEquals("PAN_BAD_SESSION", openPan(auth = " ").await().code)
  }

  @Test fun panServiceNeedsBothApps() {
    // No package is installed in this test, so the session cannot start.
    assertEquals("PAN_APPS_MISSING", openPan().await().code)
  }

  @Test fun upiLinkOpensChooserOrNamedApp() {
    val link = "upi://pay?pa=shop@bank&am=10"
    // A null package name opens the system chooser instead of a named app.
    assertEquals(true, TestHost.async("SdsCalls", "openUpi", link, null).value)
    assertEquals(Intent.ACTION_CHOOSER, started.action)
    TestHost.async("SdsCalls", "openUpi", link, "com.phonepe.app")
    assertEquals("com.phonepe.app", started.`package`)
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "openUpi", link, "com.unknown.pay").code)
    // A UPI link with no pa parameter is refused.
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "openUpi", "upi://pay?am=10", null).code)
  }

  @Test fun screenSecurityIsSetAndCleared() {
    TestHost.async("SdsCalls", "setScreenSecurity", true)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    TestHost.async("SdsCalls", "setScreenSecurity", false)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
  }

  @Test fun appDeviceIsStoredAndBadIdsRefused() {
    // The installation id is 36 characters here; the five-character id below is refused, and
    // nothing is checked about what it stores.
    TestHost.async("SdsCalls", "setAppDevice", "a-".repeat(18), "b".repeat(72), true)
    val prefs = AppAnnouncements.prefs(app)
    assertEquals("a-".repeat(18), prefs.getString("installationId", null))
    assertTrue(prefs.getBoolean("audio", false))
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "setAppDevice", "short", "b".repeat(72), true).code)
  }

  @Test fun fullScreenPermissionIsReportedAndSettingsOpen() {
    // Robolectric's notification service does not grant the full-screen permission.
    assertEquals(false, TestHost.async("SdsCalls", "canShowFullScreen").value)
    TestHost.call("SdsCalls", "openFullScreenSettings")
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
    // Android 14 (API 34) added the full-screen intent permission and its settings screen. At 33,
    // the module reports the permission as granted and opens no screen.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
    assertEquals(true, TestHost.async("SdsCalls", "canShowFullScreen").value)
    TestHost.call("SdsCalls", "openFullScreenSettings")
    assertNull(started)
  }

  @Test fun callScreenFlagsAreSetAndCleared() {
    TestHost.call("SdsCalls", "setCallScreen", true)
    // The call screen's flags are checked only after the main looper has run.
    TestHost.idle()
    assertTrue(shadowOf(activity).getShowWhenLocked())
    assertTrue(shadowOf(activity).getTurnScreenOn())
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
    TestHost.call("SdsCalls", "setCallScreen", false)
    TestHost.idle()
    assertFalse(shadowOf(activity).getShowWhenLocked())
    assertFalse(shadowOf(activity).getTurnScreenOn())
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Clearing puts the volume keys back on the default stream, after voice-call volume while set.
    assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.volumeControlStream)
  }
}
