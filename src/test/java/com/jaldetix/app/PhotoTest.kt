/*
 * Checks SdsPhoto's portrait calls on drawn test images. removePortraitBackground cuts a single
 * figure out to a transparent PNG in cacheDir, and colorPortrait sets such a cutout on a coloured
 * background as a JPEG. Native graphics mode makes the drawn and decoded pixels real.
 */
package com.jaldetix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {
  private val app get() = TestHost.app

  @Before fun start() {
    TestHost.start()
  }

  /** A plain light background with one dark figure (head and shoulders) per given centre. */
  private fun photo(vararg centres: Int): String {
    // A 240 by 240 image on light grey. Each figure is a 36-radius head centred at y 80 and a
    // 100-wide body from y 116 to the bottom, all in one dark brown.
    val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
    val paint = Paint().apply { color = Color.rgb(60, 40, 30) }
    Canvas(bitmap).apply {
      drawColor(Color.rgb(225, 228, 232))
      centres.forEach { x ->
        drawCircle(x.toFloat(), 80f, 36f, paint)
        drawRect(x - 50f, 116f, x + 50f, 240f, paint)
      }
    }
    // The file name depends only on the figure count, so calling photo(120) twice overwrites the
    // same file.
    val file = File(app.cacheDir, "photo-${centres.size}.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file).toString()
  }

  private fun cutout() = TestHost.async("SdsPhoto", "removePortraitBackground", photo(120)).value as Map<*, *>

  @Test fun portraitBackgroundIsCutOut() {
    val result = cutout()
    val file = File(Uri.parse(result["uri"] as String).path!!)
    assertEquals(app.cacheDir, file.parentFile)
    assertEquals(1, result["faces"])
    val png = BitmapFactory.decodeFile(file.path)
    // A background corner becomes fully transparent, while the body centre stays opaque and keeps
    // its drawn colour.
    assertEquals(0, Color.alpha(png.getPixel(5, 5)))
    assertEquals(255, Color.alpha(png.getPixel(120, 160)))
    assertEquals(Color.rgb(60, 40, 30), png.getPixel(120, 160) or 0xff000000.toInt())
  }

  @Test fun portraitErrorsAreReported() {
    assertEquals("FACE_COUNT", TestHost.async("SdsPhoto", "removePortraitBackground", photo(60, 180)).code)
    val none = TestHost.async("SdsPhoto", "removePortraitBackground", photo())
    assertEquals("FACE_COUNT", none.code)
    assertTrue(none.message!!.startsWith("No face found"))
    assertEquals("BAD_IMAGE", TestHost.async("SdsPhoto", "removePortraitBackground", "https://example.com/a.png").code)
  }

  @Test fun portraitIsColouredAsJpegOfAskedSize() {
    val cut = cutout()["uri"]
    // Asked for 50 by 5000, the result comes back as 100 by 1000, the same 1:10 ratio, as a .jpg
    // of at most 300 × 1024 bytes.
    val result = TestHost.async("SdsPhoto", "colorPortrait", cut, mapOf("background" to "#FF0000", "width" to 50.0, "height" to 5000.0)).value as Map<*, *>
    val file = File(Uri.parse(result["uri"] as String).path!!)
    assertTrue(file.name.endsWith(".jpg") && file.length() <= 300 * 1024)
    val jpeg = BitmapFactory.decodeFile(file.path)
    assertEquals(100 to 1000, jpeg.width to jpeg.height)
    val corner = jpeg.getPixel(2, 2)
    assertTrue(Color.red(corner) > 200 && Color.green(corner) < 60)
    // The corner takes the red background, while a point low in the body stays dark.
    assertTrue(Color.red(jpeg.getPixel(50, 700)) < 120)
  }

  @Test fun colouringRejectsBadColourAndNonCutout() {
    val cut = cutout()["uri"]
    assertEquals("BAD_COLOR", TestHost.async("SdsPhoto", "colorPortrait", cut, mapOf("background" to "red")).code)
    // A colour name is BAD_COLOR, and a plain photo that was never cut out is BAD_CUTOUT.
    assertEquals("BAD_CUTOUT", TestHost.async("SdsPhoto", "colorPortrait", photo(120), mapOf("background" to "#FF0000")).code)
  }
}
