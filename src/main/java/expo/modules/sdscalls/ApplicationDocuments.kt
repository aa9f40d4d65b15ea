/*
 * Copies a checked PDF or PNG from the app's cache into storage the user can see, and reports the
 * outcome through an Expo Promise. `save` and `saveQr` each check the source file's folder,
 * extension, size and leading bytes, then pass it to `saveFile`. On Android 10 and later,
 * `saveFile` writes into the MediaStore Downloads collection on a background thread. On older
 * versions it opens a create-document picker and keeps the promise and file in `pending` and
 * `source` until the host activity forwards its result to `result`. Only one picker save can be
 * outstanding at a time.
 */
package expo.modules.sdscalls

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import expo.modules.kotlin.Promise
import java.io.File
import java.util.Locale
import kotlin.text.Charsets

class ApplicationDocuments {
  /**
   * Set together with `source` when a picker is launched and cleared together before completion;
   * non-null means a picker save is in flight.
   */
  private var pending: Promise? = null
  private var source: File? = null

  fun save(context: Context, activity: Activity?, uri: String, name: String, promise: Promise) {
    val file = try {
      // Check failures arrive as exceptions, and their message is passed on in the rejection.
      checkedPdf(context, uri)
    } catch (e: Exception) {
      promise.reject("PDF_INVALID", e.message, null)
      return
    }
    saveFile(context, activity, file, name, "application/pdf", "pdf", promise)
  }

  fun saveQr(context: Context, activity: Activity?, uri: String, name: String, promise: Promise) {
    val file = try {
      val parsed = Uri.parse(uri)
      // canonicalFile resolves symlinks and ".." segments, so the parent comparison uses the real
      // folder.
      val checked = File(parsed.path.orEmpty()).canonicalFile
      require(parsed.scheme == "file" && checked.parentFile == File(context.cacheDir, "wallet-qr").canonicalFile) { "Invalid QR file" }
      // Caps the file at 5 MiB, which is 5 × 1024 × 1024 = 5,242,880 bytes.
      require(checked.extension == "png" && checked.isFile && checked.length() <= 5L * 1024 * 1024) { "Invalid QR file" }
      checked.inputStream().use { input ->
        val signature = ByteArray(8)
        // A read of fewer than 8 bytes fails here instead of comparing a partly filled buffer.
        require(input.read(signature) == signature.size)
        // PNG file signature
        require(signature.contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))) { "Invalid QR image" }
      }
      checked
    } catch (e: Exception) {
      promise.reject("QR_INVALID", e.message, null); return
    }
    saveFile(context, activity, file, name, "image/png", "png", promise)
  }

  private fun saveFile(context: Context, activity: Activity?, file: File, name: String, mime: String, extension: String, promise: Promise) {
    // Every character other than letters, digits, underscore, dot and hyphen becomes "_". The
    // result is cut to 150 characters, and the extension is appended unless it is already there in
    // any case. For example, "My QR" with "png" becomes "My_QR.png".
    val safeName = name.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(150).let {
      if (it.endsWith(".$extension", true)) it else "$it.$extension"
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Android 10+: write straight into the shared Downloads collection.
      Thread {
        val saved = try {
          val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Bluefield Works")
            // IS_PENDING 1 hides the new entry from other apps until the copy finishes and the
            // flag is reset to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
          }
          context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Downloads folder is unavailable")
        } catch (_: Exception) { null } ?: run {
          promise.reject("PDF_SAVE_FAILED", "Could not save PDF. Check free storage and retry.", null)
          return@Thread
        }
        try {
          context.contentResolver.openOutputStream(saved)?.use { output ->
            file.inputStream().use { input -> input.copyTo(output) }
          } ?: throw IllegalStateException("Could not save the PDF")
          context.contentResolver.update(saved, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
          promise.resolve(saved.toString())
        } catch (_: Exception) {
          // After a failed copy, the partly written entry is deleted so no truncated file stays in
          // Downloads.
          context.contentResolver.delete(saved, null, null)
          promise.reject("PDF_SAVE_FAILED", "Could not save PDF. Check free storage and retry.", null)
        }
      }.start()
      return
    }
    // The picker path needs an activity to start the picker and to receive its result.
    if (activity == null) {
      promise.reject("PDF_NO_ACTIVITY", "Open the SDS app to save the PDF.", null)
      return
    }
    if (pending != null) {
      promise.reject("PDF_SAVE_BUSY", "Finish the current save first.", null)
      return
    }
    // Older versions: let the user pick a destination; completed in result().
    pending = promise
    source = file
    // The picker is started on the UI thread. If starting it throws, the stored state is cleared
    // so the next save is not refused as busy.
    activity.runOnUiThread {
      @Suppress("DEPRECATION")
      try {
        activity.startActivityForResult(
          Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType(mime)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, safeName),
          REQUEST,
        )
      } catch (_: Exception) {
        pending = null
        source = null
        promise.reject("PDF_SAVE_FAILED", "File save dialog is unavailable.", null)
      }
    }
  }

  fun result(activity: Activity, request: Int, result: Int, data: Intent?) {
    if (request != REQUEST) return
    // A result with no pending promise is ignored, so a repeated delivery does nothing.
    val promise = pending ?: return
    val file = source
    // State is cleared before the copy starts, so a new save may begin while this one is still
    // writing.
    pending = null
    source = null
    val destination = data?.data
    if (result != Activity.RESULT_OK || destination == null || file == null) {
      // A cancelled picker or missing destination resolves with null instead of rejecting, so
      // callers can tell a cancel from a failure.
      promise.resolve(null)
      return
    }
    Thread {
      try {
        activity.contentResolver.openOutputStream(destination)?.use { output ->
          file.inputStream().use { input -> input.copyTo(output) }
        } ?: throw IllegalStateException("Could not write PDF")
        promise.resolve(destination.toString())
      } catch (_: Exception) {
        promise.reject("PDF_SAVE_FAILED", "Could not save the PDF.", null)
      }
    }.start()
  }

  companion object {
    private const val REQUEST = 7402
    /**
     * Sits on the companion so it can be called without an instance. It accepts only a file URI
     * naming a file directly in the cache's app-share folder, ending in "pdf" in any case and at
     * most 20 MiB.
     */
    fun checkedPdf(context: Context, uri: String): File {
      val parsed = Uri.parse(uri)
      require(parsed.scheme == "file") { "Invalid document address" }
      val file = File(parsed.path.orEmpty()).canonicalFile
      require(file.parentFile == File(context.cacheDir, "app-share").canonicalFile && file.extension.lowercase(Locale.ROOT) == "pdf" && file.isFile && file.length() <= 20L * 1024 * 1024) { "Invalid acknowledgement file" }
      val prefix = file.inputStream().use { input ->
        val buffer = ByteArray(1024)
        val size = input.read(buffer)
        // ISO-8859-1 maps each byte to exactly one character, so binary content cannot break
        // decoding; an empty file yields an empty prefix and then fails the marker check.
        if (size > 0) String(buffer, 0, size, Charsets.ISO_8859_1) else ""
      }
      // The marker may appear anywhere in the first read, which holds up to 1024 bytes, not only
      // at offset 0.
      require(prefix.contains("%PDF-")) { "Invalid acknowledgement PDF" }
      return file
    }
  }
}
