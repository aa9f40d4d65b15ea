/*
 * Bridges ad and consent features to JavaScript as the SdsAds module. The fullscreen calls pass
 * through to a FullscreenAds helper, which is built on first use. prepare first refreshes consent
 * information and may show the consent form. It then initializes MobileAds on a background thread
 * and resolves true only once initialization completes. showPrivacyOptions runs the same consent
 * update but shows whichever form is still required. The consent and ad calls run on the main
 * queue.
 */
package expo.modules.sdsads

import android.app.Activity
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SdsAdsModule : Module() {
    /**
     * Requires a non-null React context the first time any fullscreen function runs; it throws
     * otherwise.
     */
    private val fullscreen: FullscreenAds by lazy { FullscreenAds(requireNotNull(appContext.reactContext).applicationContext) }

    override fun definition() = ModuleDefinition {
        Name("SdsAds")

        Function("isAvailable") { true }
        // A placement counts as supported exactly when adUnit returns a non-empty string for it.
        Function("supports") { placement: String -> adUnit(placement).isNotEmpty() }

        // The helper's value is converted to Double, the numeric type JavaScript receives.
        AsyncFunction("adFreeUntil") { fullscreen.adFreeUntil().toDouble() }.runOnQueue(Queues.MAIN)
        AsyncFunction("loadFullscreen") { placement: String, promise: Promise ->
            fullscreen.load(placement) { promise.resolve(it) }
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("showFullscreen") { placement: String, promise: Promise ->
            fullscreen.show(placement, appContext.currentActivity) { promise.resolve(it) }
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("prepare") { promise: Promise ->
            val activity = appContext.currentActivity
            // Without a foreground activity no consent form can be shown, so the call resolves
            // false and skips the consent check.
            if (activity == null) promise.resolve(false) else updateConsent(activity, false, promise)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("showPrivacyOptions") { promise: Promise ->
            fullscreen.invalidate()
            val activity = appContext.currentActivity
            if (activity == null) promise.resolve(false) else updateConsent(activity, true, promise)
        }.runOnQueue(Queues.MAIN)

        View(SdsDisplayAdView::class) {
            Events("onAdLoaded", "onAdFailed")
            Prop("widthDp") { view: SdsDisplayAdView, dp: Int -> view.widthDp = dp }
            Prop("format") { view: SdsDisplayAdView, format: String -> view.format = format }
            // Loading waits until props are applied, so widthDp and format are already set when
            // loadIfReady runs.
            OnViewDidUpdateProps { it.loadIfReady() }
            OnViewDestroys { it.releaseAd() }
        }
    }

    private fun updateConsent(activity: Activity, showOptions: Boolean, promise: Promise) {
        val info = UserMessagingPlatform.getConsentInformation(activity)
        // The first lambda handles a successful update and the second handles a failed one.
        info.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
            if (!showOptions) {
                // A consent form shows first while consent is still required.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { _ ->
                    resolveFromConsent(activity, info, promise)
                }
            } else if (info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                // A null error means the form finished without failure, so the promise resolves
                // true.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { err ->
                    promise.resolve(err == null)
                }
            } else if (info.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                UserMessagingPlatform.showPrivacyOptionsForm(activity) { err ->
                    promise.resolve(err == null)
                }
            } else {
                // Neither form is required, so nothing is shown and the call resolves false.
                promise.resolve(false)
            }
        }, { _ ->
            if (showOptions) promise.resolve(false) else resolveFromConsent(activity, info, promise)
        })
    }

    private fun resolveFromConsent(activity: Activity, consent: ConsentInformation, promise: Promise) {
        if (!consent.canRequestAds()) {
            promise.resolve(false)
            return
        }

        val context = activity.applicationContext
        // Initialization is queued on the shared single-thread executor, so calls from several
        // prepare requests run one after another and never on the main thread.
        executor.execute {
            try {
                MobileAds.initialize(context) {
                    promise.resolve(true)
                }
            } catch (error: Exception) {
                promise.resolve(false)
            }
        }
    }

    private companion object {
        /**
         * Held in the companion object, so every module instance shares this one worker thread.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
