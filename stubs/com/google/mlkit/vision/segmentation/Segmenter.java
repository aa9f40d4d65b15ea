// Stand-in for ML Kit's Segmenter (its models can't be had here): works on the image's own pixels.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The mask is each pixel's person confidence, as floats in native order at the image's size. */
public class Segmenter implements Closeable {
  public Task<SegmentationMask> process(InputImage image) {
    float[] confidence = image.personConfidence();
    ByteBuffer buffer = ByteBuffer.allocateDirect(confidence.length * 4).order(ByteOrder.nativeOrder());
    buffer.asFloatBuffer().put(confidence);
    return Tasks.forResult(new SegmentationMask(buffer, image.getWidth(), image.getHeight()));
  }

  @Override
  public void close() {}
}
