// Stand-in for Google Mobile Ads' full-screen ads (the part AppOpenAd, InterstitialAd and RewardedAd share) (an ad service; no ad server here).
package com.google.android.gms.ads;

import android.app.Activity;

/** A load for a unit id answers with an ad; show presents it, earns a reward and dismisses it. */
public abstract class FullScreenAd {
  private FullScreenContentCallback callback;

  public FullScreenContentCallback getFullScreenContentCallback() {
    return callback;
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  protected static <T> void answer(String unit, T ad, AdLoadCallback<T> callback) {
    if (unit == null || unit.isEmpty()) callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit"));
    else callback.onAdLoaded(ad);
  }

  protected void present(Activity activity, Runnable reward) {
    if (callback != null) callback.onAdShowedFullScreenContent();
    if (reward != null) reward.run();
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}
