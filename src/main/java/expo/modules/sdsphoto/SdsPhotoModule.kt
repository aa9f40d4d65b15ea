/*
 * Exposes two asynchronous calls to JavaScript that turn a local photo into a sized portrait on a
 * plain colour. removePortraitBackground decodes the image and requires ML Kit to find exactly one
 * face. It runs selfie segmentation, scales the mask to the photo's size and checks how much of it
 * is background and how much is person. It then passes the pixels and mask to PortraitMatte.refine
 * and saves the returned pixels as a PNG in the cache directory, together with face, pose and
 * lighting checks. colorPortrait accepts only a PNG with that naming in the cache directory, so it
 * must follow removePortraitBackground, and it produces a JPEG of at most 300 KB.
 */
package expo.modules.sdsphoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteOrder
import java.util.UUID

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SdsPhotoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SdsPhoto")

    AsyncFunction("removePortraitBackground") { uri: String -> removeBackground(uri) }

    AsyncFunction("colorPortrait") { uri: String, options: Map<String, Any?> ->
      colorPortrait(uri, options)
    }
  }

  /**
   * Evaluated on each access, so any call made while reactContext is null fails with NO_CONTEXT.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("NO_CONTEXT", "Android context is not available", null)

  /**
   * Decodes in two passes: a bounds-only pass rejects empty sizes or more than 4,000,000 pixels
   * (2000x2000 passes, 2001x2000 fails), then a second stream decodes the pixels; the product is
   * taken as Long so it cannot overflow Int.
   */
  private fun decode(uri: String): Bitmap {
    val parsed = Uri.parse(uri)
    if (parsed.scheme !in listOf("file", "content")) {
      throw CodedException("BAD_IMAGE", "Choose a local photo.", null)
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decodeOpen(parsed, uri)?.use { input -> BitmapFactory.decodeStream(input, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 4_000_000) {
      throw CodedException("BAD_IMAGE", "The cropped photo is too large or unavailable.", null)
    }
    return decodeOpen(parsed, uri)?.use { input -> BitmapFactory.decodeStream(input) }
      ?: throw CodedException("BAD_IMAGE", "The photo could not be read.", null)
  }

  /**
   * When a file URI has no path, the raw string is used as the path instead.
   */
  private fun decodeOpen(uri: Uri, original: String): InputStream? =
    if (uri.scheme == "content") context.contentResolver.openInputStream(uri)
    else FileInputStream(File(uri.path ?: original))

  private fun removeBackground(uri: String): Map<String, Any?> {
    val source = decode(uri)
    try {
      val width = source.width
      val height = source.height
      val image = InputImage.fromBitmap(source, 0)
      val detectorClient = FaceDetection.getClient(FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .setMinFaceSize(0.1f)
        .build())
      // Tasks.await blocks the calling thread until detection finishes; the detector is closed
      // even when the await throws.
      val faces = try {
        Tasks.await(detectorClient.process(image))
      } finally {
        detectorClient.close()
      }
      // Zero faces and several faces get different messages, but both stop processing before
      // segmentation runs.
      if (faces.size != 1) {
        val message = if (faces.isEmpty()) "No face found. Crop with the full face and shoulders visible."
        else "More than one face found. Crop to include only the applicant."
        throw CodedException("FACE_COUNT", message, null)
      }

      val face = faces[0]
      val faceBox = face.boundingBox
      val segmenter = Segmentation.getClient(SelfieSegmenterOptions.Builder()
        .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
        .build())
      val result = try {
        Tasks.await(segmenter.process(image))
      } finally {
        segmenter.close()
      }
      val buffer = result.buffer
      val rawMask = FloatArray(result.width * result.height)
      // The mask holds result.width*result.height floats in native byte order; rewinding makes the
      // read start at the first value.
      buffer.order(ByteOrder.nativeOrder()).rewind()
      buffer.asFloatBuffer().get(rawMask)

      // Each full-size index maps to x = i % width, y = i / width; with width 400, index 1205 is x
      // 5, y 3.
      val fullMask = FloatArray(width * height)
      for (i in fullMask.indices) {
        fullMask[i] = PortraitMatte.sample(
          rawMask, result.width, result.height, i % width, i / width, width, height,
        )
      }
      // With 1,000,000 pixels, at least 2,000 must be below 0.15 and at least 50,000 above 0.5, or
      // the photo is rejected.
      val transparent = fullMask.count { it < 0.15f }.toDouble() / fullMask.size
      val opaque = fullMask.count { it > 0.5f }.toDouble() / fullMask.size
      if (transparent < 0.002 || opaque < 0.05) throw CodedException(
        "UNCLEAR_BACKGROUND",
        "The background could not be separated clearly. Leave some space around the head and shoulders, then crop again.",
        null,
      )

      val pixels = IntArray(width * height)
      source.getPixels(pixels, 0, width, 0, 0, width, height)
      // Average luminance over every third pixel of the face box
      var luminance = 0.0
      var sampled = 0
      // The face box is clamped to the image because it can extend past the edges; if nothing
      // remains, sampled stays 0 and lightingOk becomes false.
      for (y in max(0, faceBox.top) until min(height, faceBox.bottom) step 3) {
        for (x in max(0, faceBox.left) until min(width, faceBox.right) step 3) {
          val pixel = pixels[y * width + x]
          luminance += 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)
          sampled += 1
        }
      }
      // An IllegalArgumentException from refine becomes the user-facing UNCLEAR_PERSON error.
      val cutout = try {
        PortraitMatte.refine(pixels, fullMask, width, height, faceBox.centerX(), faceBox.centerY())
      } catch (_: IllegalArgumentException) {
        throw CodedException("UNCLEAR_PERSON", "The person could not be separated clearly. Try a better-lit photo.", null)
      }
      val out = Bitmap.createBitmap(cutout, width, height, Bitmap.Config.ARGB_8888)
      val destination = File(context.cacheDir, "sds-cutout-${UUID.randomUUID()}.png")
      // out is recycled whether or not compression succeeds; source is recycled by the outer
      // finally.
      try {
        FileOutputStream(destination).use { stream ->
          check(out.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "PNG export failed" }
        }
      } finally {
        out.recycle()
      }
      // backgroundShare is the fraction of mask values below 0.15; eyesOpen is null unless both
      // probabilities exist; faceSizeOk needs the box at least 15% of image height, so 90 px for a
      // 600 px photo.
      return mapOf(
        "uri" to Uri.fromFile(destination).toString(),
        "bytes" to destination.length().toDouble(),
        "width" to width,
        "height" to height,
        "changed" to true,
        "faces" to 1,
        "transparent" to true,
        "backgroundShare" to transparent,
        "eyesOpen" to if (face.leftEyeOpenProbability == null || face.rightEyeOpenProbability == null) null
          else face.leftEyeOpenProbability!! > 0.4f && face.rightEyeOpenProbability!! > 0.4f,
        "headStraight" to (abs(face.headEulerAngleY) < 12f && abs(face.headEulerAngleZ) < 10f),
        "faceSizeOk" to (faceBox.height().toFloat() / height >= 0.15f),
        "lightingOk" to if (sampled == 0) false else {
          val average = luminance / sampled
          average in 70.0..225.0
        },
      )
    } finally { source.recycle() }
  }

  private fun colorPortrait(uri: String, options: Map<String, Any?>): Map<String, Any?> {
    // Canonicalising resolves ".." and symlinks, so the parent check compares the real directory,
    // and the name pattern matches only files written by removeBackground.
    val source = File(Uri.parse(uri).path ?: "").canonicalFile
    if (source.parentFile != context.cacheDir.canonicalFile || !Regex("sds-cutout-[a-f0-9-]+\\.png").matches(source.name)) {
      throw CodedException("BAD_CUTOUT", "Please remove the background first.", null)
    }
    val background = options["background"] as? String ?: ""
    if (!Regex("#[A-Fa-f0-9]{6}").matches(background)) throw CodedException("BAD_COLOR", "Choose a valid background colour.", null)
    // Missing or non-numeric sizes default to 352x411, and any value is clamped to 100..1000.
    val targetWidth = ((options["width"] as? Number)?.toInt() ?: 352).coerceIn(100, 1000)
    val targetHeight = ((options["height"] as? Number)?.toInt() ?: 411).coerceIn(100, 1000)
    val portrait = decode(uri)
    val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val result = File(context.cacheDir, "sds-portrait-${UUID.randomUUID()}.jpg")
    try {
      // Uses the larger ratio so the cutout covers the whole target and the overflow is trimmed
      // evenly on both sides: 700x800 into 352x411 gives scale 0.514, draw 359.7x411, left -3.85,
      // top 0.
      val scale = maxOf(targetWidth.toFloat() / portrait.width, targetHeight.toFloat() / portrait.height)
      val drawWidth = portrait.width * scale
      val drawHeight = portrait.height * scale
      val left = (targetWidth - drawWidth) / 2
      val top = (targetHeight - drawHeight) / 2
      Canvas(output).apply {
        drawColor(Color.parseColor(background))
        drawBitmap(portrait, null, RectF(left, top, left + drawWidth, top + drawHeight), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
      }
      // Lower the JPEG quality step by step until the file fits within 300 KB.
      for (quality in listOf(94, 88, 80, 70, 60)) {
        // Each attempt overwrites the same file, and the loop stops at the first quality whose
        // output is at most 307,200 bytes.
        FileOutputStream(result).use { stream ->
          check(output.compress(Bitmap.CompressFormat.JPEG, quality, stream)) { "JPEG export failed" }
        }
        if (result.length() <= 300 * 1024) break
      }
      // Reached with an oversized file only when even quality 60 was too large.
      if (result.length() > 300 * 1024) {
        throw CodedException(
          "PHOTO_TOO_LARGE",
          "The photo is too large. Please choose a simpler background.",
          null,
        )
      }
      return mapOf("uri" to Uri.fromFile(result).toString(), "bytes" to result.length().toDouble())
    } catch (error: Exception) {
      result.delete()
      throw error
    } finally {
      // Runs after the returned map is built, so the JPEG stays on disk while both bitmaps are
      // released.
      portrait.recycle(); output.recycle()
    }
  }
}
