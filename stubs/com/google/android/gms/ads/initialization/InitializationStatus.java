// Stand-in for Google Mobile Ads' InitializationStatus (an ad service; no ad server here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
