// Stand-in for Google Mobile Ads' InterstitialAd (an ad service; no ad server here).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
  public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
    answer(unit, new InterstitialAd(), callback);
  }

  public void show(Activity activity) {
    present(activity, null);
  }
}
