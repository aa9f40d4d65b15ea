/*
 * Loads, caches and presents full-screen ads keyed by a format string, and keeps ad-free and
 * frequency-cap state in one preference file. load() resolves the unit through adUnit, merges
 * concurrent requests for one format into a shared callback list, and caches a loaded ad until an
 * expiry on the elapsed-realtime clock. show() takes a cached ad out of the cache, lets only one
 * ad be on screen at a time through the showing flag, and reports at most one result per call.
 * Earning a rewarded ad writes a 30-minute ad-free window, during which mayRequest is false and
 * both load and show refuse.
 */
package expo.modules.sdsads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.UserMessagingPlatform

/**
 * Only the first element of each pair is returned; "appOpen", "interstitial" and unknown formats
 * give an empty string, which makes load report false at once.
 */
fun adUnit(format: String): String {
  val (unitId, _) = when (format) {
    "appOpen", "interstitial" -> return ""
    "native" -> "YOUR_NATIVE_AD_UNIT_ID" to "YOUR_NATIVE_SECONDARY_ID"
    "rewarded" -> "YOUR_REWARDED_AD_UNIT_ID" to "YOUR_REWARDED_SECONDARY_ID"
    "banner" -> "YOUR_BANNER_AD_UNIT_ID" to "YOUR_BANNER_SECONDARY_ID"
    else -> return ""
  }
  return unitId
}

internal class FullscreenAds(private val context: Context) {
  /**
   * The show lambda hides the SDK ad type; its third argument is the reward action, which only
   * rewarded ads call.
   */
  private class LoadedAd(
    val expiresAt: Long,
    val show: (Activity, FullScreenContentCallback, () -> Unit) -> Unit,
  )

  private val settings: SharedPreferences =
    context.getSharedPreferences("sds_ad_preferences", Context.MODE_PRIVATE)
  private val loaded = mutableMapOf<String, LoadedAd>()
  /**
   * A key here means a request for that format is in flight, and later load calls join its list
   * instead of starting another.
   */
  private val pending = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()
  private var showing = false

  fun adFreeUntil(): Long = settings.getLong("adFreeUntil", 0)

  /**
   * A request still in flight later finds its list gone from pending, so its finish does nothing
   * and no callback runs twice.
   */
  fun invalidate() {
    loaded.clear()
    val callbacks = pending.values.flatten()
    pending.clear()
    callbacks.forEach { it(false) }
  }

  fun load(format: String, completed: (Boolean) -> Unit) {
    val unit = adUnit(format)
    if (unit.isEmpty() || !mayRequest()) return completed(false)
    if (cached(format) != null) return completed(true)
    pending[format]?.let {
      it.add(completed)
      return
    }
    val callbacks = mutableListOf(completed)
    pending[format] = callbacks
    fun finish(ad: LoadedAd?) {
      // The identity check makes a load that completes after invalidate, or after a newer request
      // took the slot, neither cache its ad nor call back again.
      if (pending[format] !== callbacks) return
      pending.remove(format)
      ad?.let { loaded[format] = it }
      callbacks.forEach { it(ad != null) }
    }
    val request = AdRequest.Builder().build()
    try {
      when (format) {
        "appOpen" -> AppOpenAd.load(context, unit, request, object : AppOpenAd.AppOpenAdLoadCallback() {
          override fun onAdLoaded(ad: AppOpenAd) = finish(LoadedAd(expiration()) { activity, callback, _ ->
            ad.fullScreenContentCallback = callback
            ad.show(activity)
          })
          override fun onAdFailedToLoad(error: LoadAdError) = finish(null)
        })
        "interstitial" -> InterstitialAd.load(context, unit, request, object : InterstitialAdLoadCallback() {
          override fun onAdLoaded(ad: InterstitialAd) = finish(LoadedAd(expiration()) { activity, callback, _ ->
            ad.fullScreenContentCallback = callback
            ad.show(activity)
          })
          override fun onAdFailedToLoad(error: LoadAdError) = finish(null)
        })
        "rewarded" -> RewardedAd.load(context, unit, request, object : RewardedAdLoadCallback() {
          override fun onAdLoaded(ad: RewardedAd) = finish(LoadedAd(expiration()) { activity, callback, earn ->
            ad.fullScreenContentCallback = callback
            ad.show(activity) { earn() }
          })
          override fun onAdFailedToLoad(error: LoadAdError) = finish(null)
        })
        else -> finish(null)
      }
    } catch (e: RuntimeException) {
      // A synchronous SDK exception reports false to every gathered callback.
      finish(null)
    }
  }

  fun show(format: String, activity: Activity?, completed: (Boolean) -> Unit) {
    val reward = format == "rewarded"
    // Automatic formats count toward the frequency cap and succeed once presented; a rewarded ad
    // succeeds only if the reward was earned.
    val automatic = !reward
    val now = System.currentTimeMillis()
    val ad = cached(format)
    if (ad == null || showing || activity == null || activity.isFinishing || activity.isDestroyed
      || !activity.hasWindowFocus() || !mayRequest() || (!reward && !withinLimit(now))) {
      return completed(false)
    }
    // The ad is removed before presenting, so each loaded ad is shown at most once.
    loaded.remove(format)
    showing = true
    var presented = false
    var earned = false
    var finished = false
    // Dismissal, a show failure and the catch can each call finish; the flag keeps the first
    // result and clears showing once.
    fun finish(value: Boolean) {
      if (finished) return
      finished = true
      showing = false
      completed(value)
    }
    try {
      ad.show(activity, object : FullScreenContentCallback() {
      override fun onAdShowedFullScreenContent() {
        presented = true
        if (automatic) recordImpression(System.currentTimeMillis())
      }
      override fun onAdDismissedFullScreenContent() = finish(if (automatic) presented else earned)
      override fun onAdFailedToShowFullScreenContent(error: AdError) = finish(false)
    }) {
      // The guard writes the ad-free window only once, even if the reward action runs again.
      if (!earned) {
        earned = true
        settings.edit().putLong("adFreeUntil", System.currentTimeMillis() + AD_FREE_DURATION).apply()
      }
    }
    } catch (e: RuntimeException) {
      finish(false)
    }
  }

  private fun cached(format: String): LoadedAd? {
    val ad = loaded[format] ?: return null
    // Example: an ad loaded at elapsed 1,000 ms expires at 3,301,000 ms; a lookup at that time or
    // later drops it.
    if (ad.expiresAt > SystemClock.elapsedRealtime()) return ad
    loaded.remove(format)
    return null
  }

  fun mayRequest(): Boolean =
    adFreeUntil() <= System.currentTimeMillis()
      && UserMessagingPlatform.getConsentInformation(context).canRequestAds()

  // Automatic fullscreen ads: at least 30 minutes apart and at most two per day.
  private fun withinLimit(now: Long): Boolean =
    (now - settings.getLong("lastFullscreen", 0)) >= 30 * 60_000
      && dailyCount(now) < 2

  /**
   * Days are whole days since the epoch: now = 172,800,005 gives day 2, so a stored day of 1
   * counts as 0 impressions.
   */
  private fun dailyCount(now: Long): Int {
    val day = settings.getLong("fullscreenDay", -1)
    val today = now / DAY
    return if (day == today) settings.getInt("fullscreenCount", 0) else 0
  }

  /**
   * dailyCount is read before the write, so the first impression of a new day stores a count of 1.
   */
  private fun recordImpression(now: Long) = settings.edit()
    .putLong("lastFullscreen", now)
    .putLong("fullscreenDay", now / DAY)
    .putInt("fullscreenCount", dailyCount(now) + 1)
    .apply()

  /**
   * Elapsed realtime is unaffected by wall-clock changes, so the cache lifetime stays 55 minutes.
   */
  private fun expiration(): Long = SystemClock.elapsedRealtime() + CACHE_DURATION

  private companion object {
    const val CACHE_DURATION = 55 * 60_000L
    const val AD_FREE_DURATION = 30 * 60_000L
    const val DAY = 86_400_000L
  }
}
