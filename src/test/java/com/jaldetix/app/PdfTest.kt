/*
 * Checks PDF thumbnails from the PdfThumbnail module and the DocumentPreviewActivity screen that
 * openAcknowledgement starts. Before each test, PDFBox writes a two-page PDF into
 * cacheDir/app-share. Native graphics mode lets the thumbnail's pixels be read back. The preview's
 * labels appear only after waiting, so each check waits with TestHost.until before asserting.
 */
package com.jaldetix.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import expo.modules.sdscalls.DocumentPreviewActivity
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfTest {
  private val app get() = TestHost.app
  private lateinit var pdf: File

  /** A two-page A4 PDF whose first page has a black block in its middle. */
  @Before fun start() {
    TestHost.start()
    pdf = File(app.cacheDir, "app-share").apply { mkdirs() }.resolve("ack.pdf")
    PDDocument().use { document ->
      repeat(2) { document.addPage(PDPage()) }
      // Fills a 200-point square from (200, 300), measured from the bottom left. At half scale it
      // covers pixels 100–200 across and 146–246 down, which contains the pixel (153, 198).
      PDPageContentStream(document, document.getPage(0)).use { it.addRect(200f, 300f, 200f, 200f); it.fill() }
      document.save(pdf)
    }
  }

  @Test fun pageThumbnailIsRendered() {
    // The 306 among the arguments comes back as the width, and the height follows the page ratio:
    // 792 × 306 / 612 = 396.
    val page = TestHost.async("PdfThumbnail", "generate", pdf.path, 0.0, 306.0, 0.0, 1000.0).value as Map<*, *>
    assertEquals(306, page["width"])
    val png = BitmapFactory.decodeFile(Uri.parse(page["uri"] as String).path)
    assertEquals(306 to 396, png.width to png.height)
    assertEquals(Color.BLACK, png.getPixel(153, 198))
    assertEquals(Color.WHITE, png.getPixel(10, 10))
    // generateAllPages takes a file URI rather than a plain path, and with these numbers each of
    // the two pages comes back 300 wide.
    val all = TestHost.async("PdfThumbnail", "generateAllPages", Uri.fromFile(pdf).toString(), 612.0, 0.0, 300.0).value as List<*>
    assertEquals(listOf(300, 300), all.map { (it as Map<*, *>)["width"] })
  }

  @Test fun missingFileAndPageOutOfRangeAreRejected() {
    assertEquals("FILE_NOT_READABLE", TestHost.async("PdfThumbnail", "generate", "/nowhere.pdf", 0.0, 100.0, 0.0, 0.0).code)
    assertEquals("INVALID_PAGE", TestHost.async("PdfThumbnail", "generate", pdf.path, 5.0, 100.0, 0.0, 0.0).code)
  }

  private fun button(activity: DocumentPreviewActivity, label: String): Button {
    val views = ArrayList<View>()
    activity.window.decorView.findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT)
    return views.filterIsInstance<Button>().first()
  }

  private fun label(activity: DocumentPreviewActivity, text: String): Boolean {
    val views = ArrayList<View>()
    activity.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
    // A label must be a TextView that is not a Button, so button captions never count as page
    // labels.
    return views.any { it is TextView && it !is Button }
  }

  @Test fun acknowledgementPreviewShowsPagesAndShares() {
    assertEquals(true, TestHost.async("SdsCalls", "openAcknowledgement", Uri.fromFile(pdf).toString(), "Slip for Asha").value)
    val intent = shadowOf(app).nextStartedActivity
    val activity = Robolectric.buildActivity(DocumentPreviewActivity::class.java, intent).setup().get()
    TestHost.until { label(activity, "Page 1 of 2") }
    assertTrue(label(activity, "Page 1 of 2"))
    button(activity, "Next").performClick()
    TestHost.until { label(activity, "Page 2 of 2") }
    assertTrue(label(activity, "Page 2 of 2"))
    button(activity, "Previous").performClick()
    TestHost.until { label(activity, "Page 1 of 2") }
    assertTrue(label(activity, "Page 1 of 2"))
    // Share PDF opens a chooser whose inner intent carries, as its text, the title passed to
    // openAcknowledgement.
    button(activity, "Share PDF").performClick()
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals("Slip for Asha", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test fun unreadablePdfShowsErrorAndOutsidePathIsRefused() {
    // Has a PDF header but no readable body, so the preview shows an error text instead of pages.
    val broken = File(pdf.parentFile, "broken.pdf").apply { writeText("%PDF-1.4 not really") }
    val intent = Intent(app, DocumentPreviewActivity::class.java).putExtra("uri", Uri.fromFile(broken).toString())
    val activity = Robolectric.buildActivity(DocumentPreviewActivity::class.java, intent).setup().get()
    TestHost.until { label(activity, "could not be opened") }
    assertTrue(label(activity, "could not be opened"))
    val outside = File(app.filesDir, "ack.pdf").apply { writeBytes(pdf.readBytes()) }
    // openAcknowledgement refuses a valid PDF copied into filesDir, outside app-share.
    assertEquals("ERR_UNEXPECTED", TestHost.async("SdsCalls", "openAcknowledgement", Uri.fromFile(outside).toString(), "x").code)
  }
}
