// Stand-in for ML Kit's SelfieSegmenterOptions (its models can't be had here): works on the image's own pixels.
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
  public static final int SINGLE_IMAGE_MODE = 2;

  public static class Builder {
    public Builder setDetectorMode(int mode) {
      return this;
    }

    public SelfieSegmenterOptions build() {
      return new SelfieSegmenterOptions();
    }
  }
}
