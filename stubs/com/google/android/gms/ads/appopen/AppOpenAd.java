// Stand-in for Google Mobile Ads' AppOpenAd (an ad service; no ad server here).
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class AppOpenAd extends FullScreenAd {
  public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}

  public static void load(Context context, String unit, AdRequest request, AppOpenAdLoadCallback callback) {
    answer(unit, new AppOpenAd(), callback);
  }

  public void show(Activity activity) {
    present(activity, null);
  }
}
