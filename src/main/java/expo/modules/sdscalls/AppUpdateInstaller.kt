/*
 * Checks a downloaded APK update and hands it to the system installer. `allowed` and `settings`
 * deal with the per-app permission to install unknown apps, which exists from Android 8 (O) on.
 * `verify` and `install` both run the same private check. That check covers the file's folder, its
 * SHA-256 hash, the package name, an exact and newer version code, and identical signing
 * certificates. `verify` turns any failed check into false, while `install` lets the exception
 * escape and then passes a FileProvider content URI to the installer.
 */
package expo.modules.sdscalls

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

object AppUpdateInstaller {
  /**
   * Below Android 8 there is no per-app install permission to ask about, so the result is always
   * true there.
   */
  fun allowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

  fun settings(context: Context) {
    // On older versions this does nothing, which matches `allowed` returning true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startActivity(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
  }

  // Accepts only a downloaded APK in the app's private update folders whose hash, package, version and signing certificates match.
  private fun checked(context: Context, uri: String, expectedHash: String, versionCode: Int): File {
    require(Regex("[a-fA-F0-9]{64}").matches(expectedHash)) { "Invalid update signature information" }
    // canonicalFile resolves ".." segments and symlinks, so the parent-folder test below compares
    // real paths and a path that climbs out of app-update fails.
    val file = File(Uri.parse(uri).path.orEmpty()).canonicalFile
    require(
      Uri.parse(uri).scheme == "file" &&
        file.parentFile in listOf(
        File(context.filesDir, "app-update").canonicalFile,
        File(context.cacheDir, "app-update").canonicalFile,
      ) && file.extension == "apk" && file.isFile,
    ) { "Invalid update file" }
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads the file in 64 KiB chunks so a large APK is never held in memory at once; read returns
    // -1 at end of stream, which ends the loop.
    file.inputStream().use { input ->
      val buffer = ByteArray(65_536)
      while (true) {
        val size = input.read(buffer)
        if (size <= 0) break
        digest.update(buffer, 0, size)
      }
    }
    // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters; the
    // comparison ignores case, so an uppercase expected hash also matches.
    require(digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedHash, true)) {
      "Downloaded app verification failed. Download again."
    }
    val pm = context.packageManager
    val flags = PackageManager.GET_SIGNATURES
    val candidate = checkNotNull(pm.getPackageArchiveInfo(file.path, flags)) { "Invalid Android package" }
    val installed = pm.getPackageInfo(context.packageName, flags)
    // longVersionCode exists from Android 9 (P); before that the int versionCode is widened so
    // both sides compare as Long.
    val candidateVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) candidate.longVersionCode else candidate.versionCode.toLong()
    val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode else installed.versionCode.toLong()
    // The candidate must equal the version the caller expects and be strictly newer than the
    // installed one, so a same-version reinstall or a downgrade is rejected.
    require(
      candidate.packageName == context.packageName &&
        candidateVersion == versionCode.toLong() && candidateVersion > installedVersion,
    ) {
      "Update package or version does not match"
    }
    // Signatures are compared as sets of their string forms, so their order does not matter; an
    // empty installed set fails instead of matching an empty candidate set.
    val installedSignatures = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    val candidateSignatures = candidate.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    require(installedSignatures.isNotEmpty() && candidateSignatures == installedSignatures) {
      "This APK was not signed by SDS"
    }
    return file
  }

  fun verify(context: Context, uri: String, expectedHash: String, versionCode: Int): Boolean = try {
    checked(context, uri, expectedHash, versionCode); true
  } catch (_: Exception) { false }

  fun install(context: Context, uri: String, expectedHash: String, versionCode: Int): Boolean {
    if (!allowed(context)) throw IllegalArgumentException("Allow SDS to install app updates in Android settings first.")
    val file = checked(context, uri, expectedHash, versionCode)
    // getUriForFile needs a FileProvider whose authority is the package name plus ".app-update".
    // The read-grant flag lets the installer open the resulting content URI.
    val readableUri = FileProvider.getUriForFile(context, "${context.packageName}.app-update", file)
    context.startActivity(
      Intent(Intent.ACTION_VIEW)
        .setDataAndType(readableUri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
    return true
  }
}
