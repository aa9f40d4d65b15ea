package com.jaldetix.app

import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/**
 * The update APK is the build's own resource APK. Robolectric's package manager does not parse APK
 * archives (getPackageArchiveInfo gives null), so the checks are followed up to that point.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val app get() = TestHost.app
  private val apk = File("target/app.apk").readBytes()
  private val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

  @Before fun start() {
    TestHost.start()
  }

  private fun update(folder: File) = Uri.fromFile(File(folder, "app-update").apply { mkdirs() }.resolve("update.apk").apply { writeBytes(apk) }).toString()

  private fun install(uri: String, sha: String = hash, version: Int = 41) = TestHost.async("SdsCalls", "installAppUpdate", uri, sha, version)

  @Test fun installNeedsPermissionWhichSettingsOffer() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, TestHost.async("SdsCalls", "canInstallAppUpdates").value)
    TestHost.call("SdsCalls", "openAppInstallSettings")
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.jaldetix.app", settings.dataString)
    assertEquals("Allow SDS to install app updates in Android settings first.", install(update(app.filesDir)).message)
  }

  @Test fun updateChecksRejectWrongFolderHashAndPackage() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, TestHost.async("SdsCalls", "canInstallAppUpdates").value)
    val uri = update(app.cacheDir)
    assertEquals("Invalid update file", install(Uri.fromFile(File(app.filesDir, "update.apk").apply { writeBytes(apk) }).toString()).message)
    assertEquals("Downloaded app verification failed. Download again.", install(uri, sha = "0".repeat(64)).message)
    assertEquals("Invalid Android package", install(uri).message)
    assertEquals(false, TestHost.async("SdsCalls", "verifyAppUpdate", uri, hash, 41).value)
  }
}
