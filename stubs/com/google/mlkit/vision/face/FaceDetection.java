// Stand-in for ML Kit's FaceDetection (its models can't be had here): works on the image's own pixels.
package com.google.mlkit.vision.face;

public final class FaceDetection {
  private FaceDetection() {}

  public static FaceDetector getClient(FaceDetectorOptions options) {
    return new FaceDetector(options);
  }
}
