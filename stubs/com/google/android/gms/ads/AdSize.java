// Stand-in for Google Mobile Ads' AdSize (adaptive banner sizes) (an ad service; no ad server here).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** The stand-in gives the anchored banner its common height of 50 dp. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize(width, 50);
  }

  public int getHeight() {
    return height;
  }
}
