/*
 * Checks the SdsCalls update calls against the APK the build writes to target/update.apk. A copy
 * is placed in an app-update folder, and its SHA-256 and version 41 are passed to verifyAppUpdate
 * and installAppUpdate. The installed package's signing certificate is swapped for one of the
 * build's keys. Outcomes come back as the async result's value or message, and the installer or
 * settings screen that starts is read from the application's shadow.
 */
package com.jaldetix.app

import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest

/** The update APK is the build's: the app's manifest at version 41, signed by the build's `update` key. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val app get() = TestHost.app
  private val apk = File("target/update.apk").readBytes()
  /**
   * Lowercase hex of the APK's SHA-256, 64 characters long. install() passes it by default, and
   * the bad-hash case passes 64 zeros instead.
   */
  private val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

  @Before fun start() {
    TestHost.start()
  }

  /**
   * Writes the APK to <folder>/app-update/update.apk and returns its file URI. A copy written
   * straight into filesDir, outside app-update, is refused as an invalid update file.
   */
  private fun update(folder: File) = Uri.fromFile(File(folder, "app-update").apply { mkdirs() }.resolve("update.apk").apply { writeBytes(apk) }).toString()

  private fun install(uri: String, sha: String = hash, version: Int = 41) = TestHost.async("SdsCalls", "installAppUpdate", uri, sha, version)

  /** Gives the installed app the certificate of one of the build's keys (`target/<key>.p12`), as a device holds it. */
  private fun installedSignedBy(key: String) {
    val keys = KeyStore.getInstance("PKCS12").apply { File("target/$key.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
    // Replaces the signatures that the shadow package manager reports for this app with the key's
    // certificate, so the signer check compares the APK against that key.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(keys.getCertificate(key).encoded))
  }

  @Test fun signedNewerUpdateOpensInstaller() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    installedSignedBy("update")
    val uri = update(app.filesDir)
    assertEquals(true, TestHost.async("SdsCalls", "verifyAppUpdate", uri, hash, 41).value)
    assertEquals(true, install(uri).value)
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The installer receives a content URI for the file in place of the file URI, with read
    // permission granted on it.
    assertEquals("content://com.jaldetix.app.app-update/app_update_files/update.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  @Test fun installNeedsPermissionWhichSettingsOffer() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, TestHost.async("SdsCalls", "canInstallAppUpdates").value)
    TestHost.call("SdsCalls", "openAppInstallSettings")
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.jaldetix.app", settings.dataString)
    assertEquals("Allow SDS to install app updates in Android settings first.", install(update(app.filesDir)).message)
  }

  @Test fun updateChecksRejectWrongFolderHashAndSigner() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    installedSignedBy("backend")
    assertEquals(true, TestHost.async("SdsCalls", "canInstallAppUpdates").value)
    val uri = update(app.cacheDir)
    // The checks fail one at a time in folder, hash, signer order. Each call here breaks only the
    // step its message names, so the signer error appears only once the folder and hash pass.
    assertEquals("Invalid update file", install(Uri.fromFile(File(app.filesDir, "update.apk").apply { writeBytes(apk) }).toString()).message)
    assertEquals("Downloaded app verification failed. Download again.", install(uri, sha = "0".repeat(64)).message)
    assertEquals("This APK was not signed by SDS", install(uri).message)
    assertEquals(false, TestHost.async("SdsCalls", "verifyAppUpdate", uri, hash, 41).value)
  }
}
