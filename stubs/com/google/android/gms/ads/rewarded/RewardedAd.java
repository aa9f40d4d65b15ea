// Stand-in for Google Mobile Ads' RewardedAd (an ad service; no ad server here).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
  public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
    answer(unit, new RewardedAd(), callback);
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    present(activity, () -> listener.onUserEarnedReward(new RewardItem() {}));
  }
}
