package expo.modules.sdsads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * One display ad for its format at its width, loaded once both props are set and ads may be
 * requested (FullscreenAds.mayRequest), and not again while one is loaded or loading.
 */
class SdsDisplayAdView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onAdLoaded by EventDispatcher()
  private val onAdFailed by EventDispatcher()
  private var ad: AdView? = null
  var widthDp: Int? = null
  var format: String? = null

  fun loadIfReady() {
    val width = widthDp ?: return
    val format = format ?: return
    if (ad != null) return
    val unit = adUnit(format)
    if (unit.isEmpty() || !FullscreenAds(context.applicationContext).mayRequest()) {
      onAdFailed(mapOf("format" to format, "message" to "Ads are unavailable"))
      return
    }
    val view = AdView(context)
    view.adUnitId = unit
    view.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width))
    view.adListener = object : AdListener() {
      override fun onAdLoaded() = this@SdsDisplayAdView.onAdLoaded(mapOf("format" to format, "width" to width, "height" to view.adSize.height))

      override fun onAdFailedToLoad(error: LoadAdError) {
        releaseAd()
        this@SdsDisplayAdView.onAdFailed(mapOf("format" to format, "message" to error.message))
      }
    }
    ad = view
    addView(view)
    view.loadAd(AdRequest.Builder().build())
  }

  fun releaseAd() {
    ad?.let {
      it.destroy()
      removeView(it)
    }
    ad = null
  }
}
