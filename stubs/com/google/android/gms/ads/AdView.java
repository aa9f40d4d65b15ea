// Stand-in for Google Mobile Ads' AdView (the display ad) (an ad service; no ad server here).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A load for a unit id shows a plain placeholder and reports it loaded. */
public class AdView extends View {
  private String adUnitId = "";
  private AdSize adSize;
  private AdListener adListener;
  private boolean destroyed;

  public AdView(Context context) {
    super(context);
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public AdListener getAdListener() {
    return adListener;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    if (destroyed || adListener == null) return;
    if (adUnitId.isEmpty() || adSize == null) adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad request"));
    else {
      setBackgroundColor(0xFFD9DEE8);
      adListener.onAdLoaded();
    }
  }

  public void destroy() {
    destroyed = true;
    adListener = null;
  }
}
