// Stand-in for Google Mobile Ads' AdLoadCallback (an ad service; no ad server here).
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
  public void onAdLoaded(T ad) {}

  public void onAdFailedToLoad(LoadAdError error) {}
}
