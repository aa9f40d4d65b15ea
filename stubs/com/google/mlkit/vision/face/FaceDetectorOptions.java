// Stand-in for ML Kit's FaceDetectorOptions (its models can't be had here): works on the image's own pixels.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  public static final int PERFORMANCE_MODE_ACCURATE = 2;
  public static final int CLASSIFICATION_MODE_ALL = 2;
  final float minFaceSize;

  private FaceDetectorOptions(float minFaceSize) {
    this.minFaceSize = minFaceSize;
  }

  public static class Builder {
    private float minFaceSize = 0.1f;

    public Builder setPerformanceMode(int mode) {
      return this;
    }

    public Builder setClassificationMode(int mode) {
      return this;
    }

    public Builder setMinFaceSize(float size) {
      minFaceSize = size;
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions(minFaceSize);
    }
  }
}
