// Stand-in for Google Mobile Ads' RewardItem (an ad service; no ad server here).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
