/*
 * Exercises the document calls on SdsCalls: copying a caption, saving an acknowledgement PDF or
 * payment QR to Downloads or through the document picker, sharing files through a chooser, and
 * sniffing and cleaning up share media. cached() writes each source into a named subfolder of
 * cacheDir. Both the folder and the bytes decide acceptance: PDFs come from app-share and QR
 * images from wallet-qr. Results are read from the async value or its error code.
 */
package com.jaldetix.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.junit.Assert.assertArrayEquals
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
  private val app get() = TestHost.app
  /**
   * Starts with %PDF, which the PDF checks accept; the same bytes fail as a QR image.
   */
  private val pdfBytes = "%PDF-1.4\n% test\n".toByteArray()
  /**
   * Ten bytes that the QR and share checks accept as PNG, and that inspectShareMedia reports as
   * image/png.
   */
  private val pngBytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0)

  @Before fun start() {
    TestHost.start()
  }

  private fun cached(folder: String, name: String, bytes: ByteArray) =
    File(app.cacheDir, folder).apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }

  private fun uri(file: File) = Uri.fromFile(file).toString()

  @Test fun captionIsCopiedAndLongOneRefused() {
    TestHost.call("SdsCalls", "copyApplicationCaption", "Application 42 submitted")
    val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
    assertEquals("Application 42 submitted", clip.getItemAt(0).text)
    // A 4001-character caption makes the call throw.
    assertTrue(runCatching { TestHost.call("SdsCalls", "copyApplicationCaption", "x".repeat(4001)) }.isFailure)
  }

  @Test fun pdfAndQrAreSavedToDownloads() {
    val saved = TestHost.async("SdsCalls", "saveAcknowledgement", uri(cached("app-share", "ack.pdf", pdfBytes)), "Ack slip")
    // On Android 10 and later the file goes into MediaStore downloads, and the first item saved in
    // this test is expected at row 1.
    assertEquals("content://media/external/downloads/1", saved.value)
    assertArrayEquals(pdfBytes, app.contentResolver.openInputStream(Uri.parse(saved.value as String))!!.use { it.readBytes() })
    val qr = TestHost.async("SdsCalls", "savePaymentQr", uri(cached("wallet-qr", "pay.png", pngBytes)), "My QR")
    assertArrayEquals(pngBytes, app.contentResolver.openInputStream(Uri.parse(qr.value as String))!!.use { it.readBytes() })
  }

  @Test fun badDocumentsAreRejected() {
    // Each bad case fails on one thing only: wrong bytes in the right folder, or right bytes in
    // the wrong folder.
    assertEquals("PDF_INVALID", TestHost.async("SdsCalls", "saveAcknowledgement", uri(cached("app-share", "ack.pdf", pngBytes)), "x").code)
    assertEquals("PDF_INVALID", TestHost.async("SdsCalls", "saveAcknowledgement", uri(cached("other", "ack.pdf", pdfBytes)), "x").code)
    assertEquals("QR_INVALID", TestHost.async("SdsCalls", "savePaymentQr", uri(cached("wallet-qr", "pay.png", pdfBytes)), "x").code)
    assertEquals("QR_INVALID", TestHost.async("SdsCalls", "savePaymentQr", uri(cached("app-share", "pay.png", pngBytes)), "x").code)
  }

  @Test fun belowAndroid10SaveGoesThroughPicker() {
    // SDK 28 is set and TestHost.start() runs again, so the activity behaves as below Android 10,
    // where saving opens ACTION_CREATE_DOCUMENT instead of writing to MediaStore.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    val controller = TestHost.start()
    val activity = controller.get()
    val path = uri(cached("app-share", "ack.pdf", pdfBytes))
    val first = pickerSave(activity, path)
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    // While one picker save is waiting, a second save fails at once with PDF_SAVE_BUSY.
    assertEquals("PDF_SAVE_BUSY", TestHost.async("SdsCalls", "saveAcknowledgement", path, "Ack").code)
    val destination = File(app.filesDir, "picked.pdf").apply { createNewFile() }
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destination)))
    first.await()
    assertEquals(Uri.fromFile(destination).toString(), first.value)
    assertArrayEquals(pdfBytes, destination.readBytes())
    val second = pickerSave(activity, path)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    // Cancelling the picker settles the call with a null value.
    assertTrue(second.await().settled)
    assertNull(second.value)
  }

  /**
   * Invokes saveAcknowledgement directly with a Settled holder, then waits until the picker intent
   * has started. The call settles only after the picker returns a result.
   */
  private fun pickerSave(activity: Activity, path: String) = TestHost.Settled().also {
    app.reactNativeHost.getModule("SdsCalls").invoke("saveAcknowledgement", arrayOf(path, "Ack"), it)
    TestHost.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
  }

  @Test fun shareStartsChooserWithContentUrisAndText() {
    val photo = cached("app-share", "sds-1.png", pngBytes)
    val slip = cached("app-share", "sds-2.pdf", pdfBytes)
    TestHost.async("SdsCalls", "shareMedia", listOf(uri(photo), uri(slip)), "drafts/application-1.json", "Your application")
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The chooser carries read permission for the content URIs that the shared files become.
    assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
    assertEquals("*/*", send.type)
    assertEquals("Your application", send.getStringExtra(Intent.EXTRA_TEXT))
    val streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals(listOf("content", "content"), streams.map { it.scheme })
    assertArrayEquals(pdfBytes, app.contentResolver.openInputStream(streams[1])!!.use { it.readBytes() })
    // With no file, shareApplication sends the caption alone as text/plain.
    TestHost.async("SdsCalls", "shareApplication", null, "Caption only", false)
    assertEquals("text/plain", shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
  }

  @Test fun shareRefusesTooManyFilesOrNothing() {
    // Eleven files are refused, as is an empty list with a blank caption, and neither call starts
    // any activity.
    val files = (1..11).map { uri(cached("app-share", "sds-$it.png", pngBytes)) }
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "shareMedia", files, "draft", "x").code)
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "shareMedia", listOf<String>(), "draft", " ").code)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test fun shareMediaIsSniffedRenamedAndCleanedUp() {
    val media = cached("app-share", "sds-7.bin", pngBytes)
    val inspected = TestHost.async("SdsCalls", "inspectShareMedia", uri(media)).value as Map<*, *>
    assertEquals("image/png", inspected["mime"])
    assertEquals("sds-7.png", inspected["name"])
    // Inspecting renames the file to its sniffed type, so sds-7.bin becomes sds-7.png and the .bin
    // file is gone. A CSV keeps its name and casing, and three unknown bytes are refused.
    assertFalse(media.exists())
    val sheet = TestHost.async("SdsCalls", "inspectShareMedia", uri(cached("app-share", "sds-9.CSV", "a,b\n1,2\n".toByteArray()))).value as Map<*, *>
    assertEquals(listOf("text/csv", "sds-9.CSV"), listOf(sheet["mime"], sheet["name"]))
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "inspectShareMedia", uri(cached("app-share", "sds-8.bin", byteArrayOf(1, 2, 3)))).code)
    // A file last modified 25 hours ago is removed by cleanupShareMedia, while the file renamed
    // earlier in this test stays.
    val old = cached("app-share", "sds-old.png", pngBytes).apply { setLastModified(System.currentTimeMillis() - 25 * 3_600_000L) }
    TestHost.async("SdsCalls", "cleanupShareMedia")
    assertFalse(old.exists())
    assertTrue(File(app.cacheDir, "app-share/sds-7.png").exists())
  }
}
