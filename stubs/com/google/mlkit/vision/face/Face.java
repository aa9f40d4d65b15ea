// Stand-in for ML Kit's Face (its models can't be had here): works on the image's own pixels.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** The stand-in can't measure eyes, so their probabilities are null; the head counts as straight. */
public class Face {
  private final Rect boundingBox;

  Face(Rect boundingBox) {
    this.boundingBox = boundingBox;
  }

  public Rect getBoundingBox() {
    return boundingBox;
  }

  public Float getLeftEyeOpenProbability() {
    return null;
  }

  public Float getRightEyeOpenProbability() {
    return null;
  }

  public float getHeadEulerAngleY() {
    return 0f;
  }

  public float getHeadEulerAngleZ() {
    return 0f;
  }
}
