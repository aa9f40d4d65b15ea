// Stand-in for ML Kit's FaceDetector (its models can't be had here): works on the image's own pixels.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Each separate region of person pixels at least the minimum face size wide gives one face: a box
 * over the upper two fifths of the region.
 */
public class FaceDetector implements Closeable {
  private final FaceDetectorOptions options;

  FaceDetector(FaceDetectorOptions options) {
    this.options = options;
  }

  public Task<List<Face>> process(InputImage image) {
    int width = image.getWidth(), height = image.getHeight();
    float[] confidence = image.personConfidence();
    boolean[] seen = new boolean[confidence.length];
    int[] queue = new int[confidence.length];
    List<Face> faces = new ArrayList<>();
    for (int start = 0; start < confidence.length; start++) {
      if (seen[start] || confidence[start] <= 0.5f) continue;
      int left = width, top = height, right = 0, bottom = 0, size = 0;
      seen[start] = true;
      queue[size++] = start;
      for (int read = 0; read < size; read++) {
        int i = queue[read], x = i % width, y = i / width;
        left = Math.min(left, x); right = Math.max(right, x + 1);
        top = Math.min(top, y); bottom = Math.max(bottom, y + 1);
        int[] next = {x > 0 ? i - 1 : -1, x + 1 < width ? i + 1 : -1, y > 0 ? i - width : -1, y + 1 < height ? i + width : -1};
        for (int j : next) {
          if (j >= 0 && !seen[j] && confidence[j] > 0.5f) {
            seen[j] = true;
            queue[size++] = j;
          }
        }
      }
      if (right - left >= options.minFaceSize * width) faces.add(new Face(new Rect(left, top, right, top + (bottom - top) * 2 / 5)));
    }
    return Tasks.forResult(faces);
  }

  @Override
  public void close() {}
}
