// Stand-in for ML Kit's InputImage (its models can't be had here): works on the image's own pixels.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import java.util.Arrays;

/**
 * The image, with the stand-ins' shared reading of it: the background is the colour of the image's
 * border, and each pixel's confidence of being the person grows with its distance from that colour.
 */
public class InputImage {
  private final Bitmap bitmap;
  private float[] confidence;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap);
  }

  public int getWidth() {
    return bitmap.getWidth();
  }

  public int getHeight() {
    return bitmap.getHeight();
  }

  public synchronized float[] personConfidence() {
    if (confidence != null) return confidence;
    int width = getWidth(), height = getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    int[] border = new int[2 * (width + height)];
    int n = 0;
    for (int x = 0; x < width; x++) {
      border[n++] = pixels[x];
      border[n++] = pixels[(height - 1) * width + x];
    }
    for (int y = 0; y < height; y++) {
      border[n++] = pixels[y * width];
      border[n++] = pixels[y * width + width - 1];
    }
    int red = median(border, n, 16), green = median(border, n, 8), blue = median(border, n, 0);
    confidence = new float[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      int distance = Math.abs((p >> 16 & 0xff) - red) + Math.abs((p >> 8 & 0xff) - green) + Math.abs((p & 0xff) - blue);
      confidence[i] = Math.max(0f, Math.min(1f, (distance - 24) / 48f));
    }
    return confidence;
  }

  private static int median(int[] values, int count, int shift) {
    int[] channel = new int[count];
    for (int i = 0; i < count; i++) channel[i] = values[i] >> shift & 0xff;
    Arrays.sort(channel);
    return channel[count / 2];
  }
}
