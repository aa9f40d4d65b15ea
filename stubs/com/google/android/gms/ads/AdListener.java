// Stand-in for Google Mobile Ads' AdListener (an ad service; no ad server here).
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {}

  public void onAdFailedToLoad(LoadAdError error) {}
}
