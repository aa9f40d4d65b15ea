/*
 * Exposes a native module named SdsCalls to the JavaScript side and routes each call to helper
 * objects for calls, notifications, documents, sharing, app updates, the pan flow and UPI
 * payments. Most functions first resolve appContext.reactContext, then either throw or quietly do
 * nothing when it is null. OnCreate points the static hooks CallActions.changed and
 * SdsTelecom.audioRouteChanged at this instance, and OnDestroy clears them, so those hooks emit
 * events only while the module lives. The foreground flag, set by activity lifecycle events,
 * decides whether showIncoming passes the current activity on. Activity results go to both the pan
 * bridge and the document saver.
 */
package expo.modules.sdscalls

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SdsCallsModule : Module() {
  /**
   * Set by the lifecycle handlers below; showIncoming hands CallNotifications an activity only
   * while this is true.
   */
  private var foreground = false
  /**
   * One instance serves every pan function and also receives activity results in OnActivityResult.
   */
  internal val pan = PanServiceBridge()
  /**
   * The same instance handles save requests and activity results.
   */
  private val documents = ApplicationDocuments()

  override fun definition() = ModuleDefinition {
    Name("SdsCalls")
    Events("onCallAction", "onCallAudioRoute")
    OnCreate {
      // Each change emits onCallAction whose pending value is the current action, or null when no
      // React context exists.
      CallActions.changed = {
        sendEvent("onCallAction", mapOf("pending" to appContext.reactContext?.let { CallActions.pending(it) }))
      }
      SdsTelecom.audioRouteChanged = AudioRouteHandler(this@SdsCallsModule)
    }
    OnDestroy {
      // Clearing the static hooks stops them from holding or calling into a destroyed module.
      CallActions.changed = null
      SdsTelecom.audioRouteChanged = null
    }

    OnActivityEntersForeground {
      foreground = true
      // Invoking the hook on return to the foreground re-sends the pending action, so the JS side
      // sees any change made while in the background.
      CallActions.changed?.invoke()
    }

    OnActivityEntersBackground {
      foreground = false
    }

    Function("copyApplicationCaption") { value: String ->
      require(value.length <= 4_000)
      appContext.reactContext?.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("Application caption", value))
    }

    Function("stopAnnouncementAudio") {
      appContext.reactContext?.stopService(Intent(appContext.reactContext, AnnouncementAudioService::class.java))
      // Returning Unit makes JS receive nothing instead of stopService's Boolean.
      Unit
    }

    AsyncFunction("saveAcknowledgement") { path: String, name: String, promise: Promise ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      documents.save(context, appContext.currentActivity, path, name, promise)
    }

    AsyncFunction("savePaymentQr") { path: String, name: String, promise: Promise ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      documents.saveQr(context, appContext.currentActivity, path, name, promise)
    }

    AsyncFunction("shareApplication") { path: String?, caption: String, draft: Boolean ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      // A null path gives an empty list, so the share opens with the caption only.
      ApplicationShare.open(context, listOfNotNull(path), caption, "Acme Online Desk")
    }

    AsyncFunction("shareMedia") { paths: List<String>, draftPath: String, caption: String ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      ApplicationShare.open(context, paths, caption, "Acme Online Desk")
    }

    AsyncFunction("inspectShareMedia") { path: String ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      ApplicationShare.inspect(context, path)
    }

    AsyncFunction("cleanupShareMedia") {
      appContext.reactContext?.let(ApplicationShare::cleanup)
    }

    AsyncFunction("openAcknowledgement") { path: String, caption: String ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      // The preview gets the file from checkedPdf rather than the raw path, and its caption is
      // capped at 4,000 characters.
      val file = ApplicationDocuments.checkedPdf(context, path)
      // FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from a non-activity
      // context.
      context.startActivity(
        Intent(context, DocumentPreviewActivity::class.java)
          .putExtra("uri", Uri.fromFile(file).toString())
          .putExtra("caption", caption.take(4_000))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      true
    }

    AsyncFunction("setAppDevice") { installationId: String, installationKey: String, audio: Boolean ->
      appContext.reactContext?.let { AppAnnouncements.device(it, installationId, installationKey, audio) }
    }

    AsyncFunction("canInstallAppUpdates") {
      // Resolves to false when no React context exists.
      appContext.reactContext?.let(AppUpdateInstaller::allowed) ?: false
    }

    Function("openAppInstallSettings") {
      appContext.reactContext?.let(AppUpdateInstaller::settings)
    }

    AsyncFunction("installAppUpdate") { path: String, expectedHash: String, expectedVersionCode: Int ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      AppUpdateInstaller.install(context, path, expectedHash, expectedVersionCode)
    }

    AsyncFunction("verifyAppUpdate") { path: String, expectedHash: String, expectedVersionCode: Int ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      AppUpdateInstaller.verify(context, path, expectedHash, expectedVersionCode)
    }

    AsyncFunction("openPanBrowser") { url: String ->
      val context = appContext.reactContext ?: error("Open the Acme app first")
      PanBrowser.open(context, url)
    }

    AsyncFunction("getPanApps") {
      pan.apps(appContext.reactContext ?: error("App not ready"))
    }

    AsyncFunction("installPanApp") { packageName: String ->
      pan.store(appContext.reactContext ?: error("App not ready"), packageName)
    }

    // `pan.open` runs on the UI thread and takes the promise, which the driver's result settles
    // rather than a returned value.
    AsyncFunction("openPanService") { authorization: String, applicationId: String, attemptId: String, ownerId: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        // The promise is rejected here because there is no activity to launch from.
        promise.reject("PAN_NO_ACTIVITY", "Open the Acme app to continue PAN verification.", null)
      } else {
        activity.runOnUiThread {
          try {
            pan.open(activity, authorization, applicationId, attemptId, ownerId, promise)
          } catch (error: Exception) {
            // Only exceptions thrown synchronously by pan.open land here; otherwise the bridge
            // settles the promise later.
            promise.reject("PAN_OPEN_FAILED", error.message, error)
          }
        }
      }
    }

    AsyncFunction("getPanResult") {
      pan.consume(appContext.reactContext ?: error("App not ready"))
    }

    AsyncFunction("acknowledgePanResult") { id: String ->
      pan.acknowledge(appContext.reactContext ?: error("App not ready"), id)
    }

    OnActivityResult { activity, payload ->
      pan.result(activity, payload.requestCode, payload.resultCode, payload.data)
      documents.result(activity, payload.requestCode, payload.resultCode, payload.data)
    }

    AsyncFunction("setSession") { token: String? ->
      appContext.reactContext?.let {
        CallSession.save(it, token)
        // A null or empty token saves that empty session and also clears pending call actions.
        if (token.isNullOrEmpty()) CallActions.clear(it)
      }
    }

    AsyncFunction("getPendingCallAction") { appContext.reactContext?.let { CallActions.pending(it) } }

    AsyncFunction("acknowledgeCallAction") { action: String ->
      appContext.reactContext?.let { CallActions.acknowledge(it, action) }
    }

    AsyncFunction("setScreenSecurity") { secure: Boolean ->
      appContext.currentActivity?.let { activity ->
        activity.runOnUiThread {
          // Window flags are changed inside runOnUiThread because they must be set on the UI
          // thread; FLAG_SECURE keeps the window out of screenshots and recents previews.
          if (secure) {
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
          } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
          }
        }
      }
    }

    AsyncFunction("openUpi") { uri: String, packageName: String? ->
      val link = Uri.parse(uri)
      require(link.scheme == "upi" && link.host == "pay" && !link.getQueryParameter("pa").isNullOrBlank()) { "Invalid UPI payment link" }
      // A null package means no target app; any other value must be one of the four listed package
      // names.
      require(packageName == null || packageName in listOf("com.google.android.apps.nbu.paisa.user", "com.phonepe.app", "net.one97.paytm", "in.org.npci.upiapp")) { "Unsupported UPI app" }
      val context = appContext.reactContext ?: error("App not ready")
      val request = Intent(Intent.ACTION_VIEW, link).apply { packageName?.let { setPackage(it) } }
      // Without a package the user picks an app from a chooser; with one, the intent goes straight
      // to that app.
      context.startActivity((if (packageName == null) Intent.createChooser(request, "Pay with UPI") else request).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    }

    AsyncFunction("canShowFullScreen") {
      appContext.reactContext?.let {
        // canUseFullScreenIntent only exists from API 34, and the short-circuit avoids calling it
        // earlier, where full-screen use is reported as allowed.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
          it.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
      } ?: false
    }

    Function("openFullScreenSettings") {
      appContext.reactContext?.let {
        // Below API 34 this does nothing, since that settings screen does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          it.startActivity(
            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${it.packageName}"))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
        }
      }
    }

    Function("startAudio") { callId: String, listenOnly: Boolean, name: String ->
      appContext.reactContext?.let {
        val intent = Intent(it, CallAudioService::class.java)
          .putExtra("callId", callId)
          .putExtra("listenOnly", listenOnly)
          .putExtra("name", name.take(100))
        // From Android O a service started from the background must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          it.startForegroundService(intent)
        } else {
          it.startService(intent)
        }
      }
      Unit
    }
    Function("setCallActive") { connectedAt: Double ->
      appContext.reactContext?.let {
        // JS numbers arrive as Double, and toLong truncates, so 1.9 becomes 1.
        it.startService(Intent(it, CallAudioService::class.java).putExtra("connectedAt", connectedAt.toLong()))
      }
      Unit
    }
    Function("stopAudio") {
      appContext.reactContext?.let { it.stopService(Intent(it, CallAudioService::class.java)) }
      Unit
    }
    Function("stopRinging") { callId: String ->
      appContext.reactContext?.let { CallNotifications.dismissIncoming(it, callId) }
    }
    Function("markCallAnswered") { callId: String ->
      CallNotifications.markAnswered(callId)
    }
    Function("setCampaignSpeaker") { callId: String, speakerOn: Boolean ->
      SdsTelecom.setCampaignSpeaker(callId, speakerOn)
    }
    Function("endSystemCall") { callId: String ->
      SdsTelecom.end(callId)
    }
    Function("showIncoming") { callId: String, name: String, expiresAt: Double ->
      val context = appContext.reactContext
      // The regex needs exactly 36 characters that are hex digits or hyphens, the length of a
      // hyphenated UUID but not its layout; expiresAt is compared with epoch milliseconds, so an
      // expired call is dropped silently.
      if (context != null && callId.matches(Regex("[a-fA-F0-9-]{36}")) && expiresAt > System.currentTimeMillis()) {
        CallNotifications.show(
          context,
          callId,
          name,
          expiresAt.toLong(),
          if (foreground) appContext.currentActivity else null,
        )
      }
    }
    Function("silenceRinging") { callId: String ->
      appContext.reactContext?.let { CallNotifications.silence(it, callId) }
    }
    Function("hasIncomingCall") {
      CallNotifications.hasIncoming()
    }
    Function("setCallScreen") { visible: Boolean ->
      appContext.currentActivity?.let { activity ->
        activity.runOnUiThread {
          if (visible) {
            // These flags let the window show above the lock screen and turn the screen on;
            // clearing them undoes both.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
          } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
          }
          // Runs synchronously on the UI thread right after the flags change, with the same
          // visible value.
          ShowOnLockScreenTask(activity, visible).run()
        }
      }
    }
  }
}
