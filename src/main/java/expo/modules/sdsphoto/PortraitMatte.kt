/*
 * Turns per-pixel person confidence into an alpha matte over ARGB pixels. sample() bilinearly
 * reads a mask at another resolution. refine() flood-fills the region linked to a face point,
 * blends uncertain confidences with colour-similar neighbours, and maps the result to alpha with a
 * smoothstep curve.
 */
package expo.modules.sdsphoto

import kotlin.math.abs
import kotlin.math.roundToInt

internal object PortraitMatte {
  // Bilinear lookup of the mask value for an output pixel.
  fun sample(mask: FloatArray, mw: Int, mh: Int, x: Int, y: Int, width: Int, height: Int): Float {
    // Maps pixel centres between grids, e.g. mw=4, width=8, x=3 gives 3.5*4/8-0.5 = 1.25, clamped
    // to the mask.
    val fx = ((x + 0.5f) * mw / width - 0.5f).coerceIn(0f, (mw - 1).toFloat())
    val fy = ((y + 0.5f) * mh / height - 0.5f).coerceIn(0f, (mh - 1).toFloat())
    val x0 = fx.toInt(); val y0 = fy.toInt()
    val x1 = minOf(mw - 1, x0 + 1); val y1 = minOf(mh - 1, y0 + 1)
    val tx = fx - x0; val ty = fy - y0
    // Non-finite mask values read as 0, the rest are clamped to [0,1].
    fun maskAt(px: Int, py: Int) = mask[py * mw + px].let {
      if (it.isFinite()) it.coerceIn(0f, 1f) else 0f
    }
    return (maskAt(x0, y0) * (1 - tx) + maskAt(x1, y0) * tx) * (1 - ty) +
      (maskAt(x0, y1) * (1 - tx) + maskAt(x1, y1) * tx) * ty
  }

  fun refine(
    pixels: IntArray,
    confidence: FloatArray,
    width: Int,
    height: Int,
    faceX: Int,
    faceY: Int,
  ): IntArray {
    require(pixels.size == width * height && confidence.size == pixels.size)
    val inFace = BooleanArray(pixels.size)
    // Each index is marked before it is queued, so it enters at most once and the queue never
    // exceeds the pixel count.
    val queue = IntArray(pixels.size)
    var size = 0
    fun visit(i: Int) {
      if (!inFace[i] && confidence[i].isFinite() && confidence[i] > 0.08f) {
        inFace[i] = true
        queue[size++] = i
      }
    }
    // Seed from the most confident pixel near the face point.
    val startX = faceX.coerceIn(0, width - 1)
    val startY = faceY.coerceIn(0, height - 1)
    // Starts at the clamped face point and moves only to strictly higher confidence within a 7x7
    // window.
    var seed = startY * width + startX
    for (yy in maxOf(0, startY - 3)..minOf(height - 1, startY + 3))
      for (xx in maxOf(0, startX - 3)..minOf(width - 1, startX + 3)) {
        val i = yy * width + xx
        if (confidence[i] > confidence[seed]) seed = i
      }
    if (!confidence[seed].isFinite() || confidence[seed] <= 0.50f) {
      throw IllegalArgumentException("The face could not be separated clearly. Retake in better light.")
    }
    // Keep only the region connected to the seed.
    visit(seed)
    var read = 0
    // Breadth-first fill over 4-connected neighbours above the 0.08 threshold.
    while (read < size) {
      val i = queue[read++]
      val x = i % width; val y = i / width
      if (x > 0) visit(i - 1)
      if (x + 1 < width) visit(i + 1)
      if (y > 0) visit(i - width)
      if (y + 1 < height) visit(i + width)
    }
    val out = IntArray(pixels.size)
    for (y in 0 until height) for (x in 0 until width) {
      val i = y * width + x
      // Pixels outside the region stay 0, fully transparent.
      if (!inFace[i]) continue
      val c = pixels[i]
      var cf = confidence[i]
      // Smooth uncertain edges, weighting neighbours by colour similarity.
      if (cf in 0.08f..0.98f) {
        var num = 0f; var den = 0f
        for (dy in -1..1) for (dx in -1..1) {
          val sx = x + dx; val sy = y + dy
          if (sx < 0 || sx >= width || sy < 0 || sy >= height) continue
          val sample = pixels[sy * width + sx]
          val color = abs((c shr 16 and 0xff) - (sample shr 16 and 0xff)) +
            abs((c shr 8 and 0xff) - (sample shr 8 and 0xff)) +
            abs((c and 0xff) - (sample and 0xff))
          // Identical colour at a diagonal gives 1/(1+2) = 1/3; a colour difference of 60 at the
          // centre also gives 1/(1+2).
          val weight = 1f / (1f + color * color / 1800f + dx * dx + dy * dy)
          // Neighbours outside the region count as zero confidence, pulling edges down.
          num += (if (inFace[sy * width + sx]) confidence[sy * width + sx] else 0f) * weight
          den += weight
        }
        // den is at least 1 from the centre sample's weight, so the division is defined.
        cf = 0.65f * cf + 0.35f * num / den
      }
      // t runs from 0 at cf=0.12 to 1 at cf=0.90; e.g. cf=0.51 gives t=0.5 and alpha 128.
      val t = ((cf - 0.12f) / 0.78f).coerceIn(0f, 1f)
      val alpha = (255f * t * t * (3f - 2f * t)).roundToInt()
      // Keeps the source RGB and replaces only the alpha byte.
      out[i] = (alpha shl 24) or (c and 0x00ffffff)
    }
    return out
  }
}
