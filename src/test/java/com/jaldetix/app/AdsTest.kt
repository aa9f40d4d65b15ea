package com.jaldetix.app

import com.google.android.gms.ads.AdView
import expo.modules.kotlin.modules.Module
import expo.modules.sdsads.SdsDisplayAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
  @Before fun start() {
    TestHost.start()
  }

  private fun consent() = assertEquals(true, TestHost.async("SdsAds", "showPrivacyOptions").value)

  private fun adFreeUntil() = TestHost.async("SdsAds", "adFreeUntil").value as Double

  @Test fun adsAreAvailableForPlacementsWithUnits() {
    assertEquals(true, TestHost.call("SdsAds", "isAvailable"))
    assertEquals(listOf(true, true, true, false, false, false),
      listOf("banner", "native", "rewarded", "appOpen", "interstitial", "other").map { TestHost.call("SdsAds", "supports", it) })
  }

  @Test fun prepareShowsConsentFormThenInitialisesAds() {
    assertEquals("the consent form shows on a fresh install", true, TestHost.async("SdsAds", "prepare").value)
    assertEquals("the privacy-options form shows once consent is given", true, TestHost.async("SdsAds", "showPrivacyOptions").value)
  }

  @Test fun prepareWithoutActivityResolvesFalse() {
    TestHost.app.reactNativeHost.reactApplicationContext.setCurrentActivity(null)
    assertEquals(false, TestHost.async("SdsAds", "prepare").value)
    assertEquals(false, TestHost.async("SdsAds", "showPrivacyOptions").value)
  }

  @Test fun rewardedAdIsShownOnceAndGrantsAdFreeTime() {
    assertEquals("no consent, no load", false, TestHost.async("SdsAds", "loadFullscreen", "rewarded").value)
    consent()
    assertEquals(true, TestHost.async("SdsAds", "loadFullscreen", "rewarded").value)
    val before = System.currentTimeMillis()
    assertEquals(true, TestHost.async("SdsAds", "showFullscreen", "rewarded").value)
    assertTrue(adFreeUntil() >= before + 30 * 60_000)
    assertEquals(false, TestHost.async("SdsAds", "showFullscreen", "rewarded").value)
    assertEquals("loads are refused while ad-free", false, TestHost.async("SdsAds", "loadFullscreen", "rewarded").value)
  }

  @Test fun placementsWithoutUnitsAndAutomaticCapsRefuse() {
    consent()
    assertEquals(false, TestHost.async("SdsAds", "loadFullscreen", "appOpen").value)
    assertEquals(false, TestHost.async("SdsAds", "loadFullscreen", "interstitial").value)
    assertEquals(false, TestHost.async("SdsAds", "showFullscreen", "interstitial").value)
  }

  @Test fun displayAdLoadsOnceBothPropsAreSetAndIsReleased() {
    consent()
    val module = TestHost.app.reactNativeHost.getModule("SdsAds") as Module
    val view = module.createView(TestHost.app) as SdsDisplayAdView
    module.updateProps(view, mapOf("widthDp" to 320.0))
    assertEquals(0, view.childCount)
    module.updateProps(view, mapOf("format" to "banner"))
    val ad = view.getChildAt(0) as AdView
    assertEquals("onAdLoaded" to mapOf("format" to "banner", "width" to 320, "height" to 50), TestHost.events.last())
    module.updateProps(view, mapOf("widthDp" to 300.0))
    assertEquals(ad, view.getChildAt(0))
    module.destroyView(view)
    assertEquals(0, view.childCount)
  }

  @Test fun displayAdFailsWithoutConsentOrUnit() {
    val module = TestHost.app.reactNativeHost.getModule("SdsAds") as Module
    val view = module.createView(TestHost.app)
    module.updateProps(view, mapOf("widthDp" to 320.0, "format" to "banner"))
    assertEquals("onAdFailed", TestHost.events.last().first)
    consent()
    module.updateProps(view, mapOf("format" to "appOpen"))
    assertEquals("onAdFailed", TestHost.events.last().first)
    assertEquals(0, (view as SdsDisplayAdView).childCount)
  }
}
