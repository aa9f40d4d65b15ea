/*
 * Connects a Promise-based caller to two external Android apps: it reports whether both are
 * installed and enabled, opens their store pages, and launches the driver app for a result with an
 * authorization token. Only one session runs at a time. open saves the active ids in private
 * SharedPreferences and keeps the Promise, and result moves those ids into result keys with the
 * returned extras and resolves the Promise. consume reads that result and acknowledge clears it,
 * so a stored result can still be read when no Promise is waiting.
 */
package expo.modules.sdscalls

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.Promise

class PanServiceBridge {
  /**
   * The Promise of the open call that is still waiting for a result; while it is set, any further
   * open is rejected.
   */
  private var pending: Promise? = null

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * An app counts as installed only if it is found and enabled; any lookup failure counts as not
   * installed.
   */
  private fun installed(context: Context, packageName: String) =
    try { context.packageManager.getApplicationInfo(packageName, 0).enabled } catch (_: Exception) { false }

  fun apps(context: Context): Map<String, Any> {
    val agency = installed(context, AGENCY)
    val driver = installed(context, DRIVER)
    return mapOf("ready" to (agency && driver), "apps" to listOf(
      mapOf("packageName" to AGENCY, "label" to "Protean PAN Service", "installed" to agency),
      mapOf("packageName" to DRIVER, "label" to "NSDL PAN Driver", "installed" to driver)
    ))
  }

  fun store(context: Context, name: String) {
    // Only the two known package names may be placed in a store URL.
    require(name == AGENCY || name == DRIVER) { "Unsupported PAN app" }
    // Tries the Play Store app first and falls back to the web page in any handler when that app
    // is missing.
    try {
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$name"))
          .setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    } catch (_: ActivityNotFoundException) {
      context.startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=$name")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }
  }

  fun open(activity: Activity, authorization: String, applicationId: String, attemptId: String, ownerId: String, promise: Promise) {
    val context: Context = activity
    if (!installed(context, AGENCY) || !installed(context, DRIVER)) {
      promise.reject("PAN_APPS_MISSING", "Install and enable both Protean PAN apps first.", null); return
    }
    // A session is busy while a Promise is pending or while a stored result has not been
    // acknowledged, so acknowledge must run before a new session can start.
    if (pending != null || prefs(context).contains("result_attempt")) {
      promise.reject("PAN_BUSY", "Finish or sync the previous PAN session first.", null); return
    }
    // Requires a non-blank token of at most 32768 characters, application and owner ids of exactly
    // 24 hex characters, and an attempt id of 36 hex or hyphen characters.
    if (authorization.isBlank() || authorization.length > 32_768 || !applicationId.matches(Regex("[a-fA-F0-9]{24}")) || !ownerId.matches(Regex("[a-fA-F0-9]{24}")) || !attemptId.matches(Regex("[a-fA-F0-9-]{36}"))) {
      promise.reject("PAN_BAD_SESSION", "Invalid PAN session. Check status and retry.", null); return
    }
    val intent = Intent().setClassName(DRIVER, "com.nsdl.panservicedriver.MainActivity")
      .putExtra("authorization", authorization).putExtra("show_receipt", true)
    // commit writes synchronously, so the active ids are on disk before the driver starts; result
    // reads them back from preferences, not from memory.
    prefs(context).edit().putString("active_application", applicationId)
      .putString("active_attempt", attemptId).putString("active_owner", ownerId).commit()
    pending = promise
    // If the launch fails, the pending Promise and the active keys are rolled back, so the next
    // open is not reported as busy.
    try { activity.startActivityForResult(intent, REQUEST_CODE) } catch (_: Exception) {
      pending = null
      prefs(context).edit().remove("active_application").remove("active_attempt").remove("active_owner").apply()
      promise.reject("PAN_LAUNCH_FAILED", "Could not open the Protean PAN driver. Update or enable it and retry.", null)
    }
  }

  fun result(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE) return
    val context: Context = activity
    val stored = prefs(context)
    // Results that arrive with no active session stored are ignored.
    val application = stored.getString("active_application", null) ?: return
    val attempt = stored.getString("active_attempt", null) ?: return
    // Moves the active ids to the result keys and saves the result code and extras, all in one
    // commit. A missing owner is stored as an empty string.
    stored.edit().putString("result_application", application).putString("result_attempt", attempt)
      .putString("result_owner", stored.getString("active_owner", ""))
      .putInt("result_code", resultCode).putString("result_data", safeExtra(data, "data"))
      .putString("result_encrypted", safeExtra(data, "encrypted_data"))
      .remove("active_application").remove("active_attempt").remove("active_owner").commit()
    // Resolves with the same map that consume returns. If no Promise is held, the result stays
    // stored for a later consume.
    pending?.resolve(consume(context))
    pending = null
  }

  /**
   * Reads a string extra and caps it at 65536 characters; a missing extra or a failure while
   * reading it gives an empty string.
   */
  private fun safeExtra(intent: Intent?, name: String): String = try {
    (intent?.getStringExtra(name) ?: "").take(65_536)
  } catch (_: Exception) { "" }

  /**
   * Returns null when no result is stored. Reading does not remove the result, and a missing
   * result code defaults to RESULT_CANCELED.
   */
  fun consume(context: Context): Map<String, Any?>? {
    val stored = prefs(context)
    val attempt = stored.getString("result_attempt", null) ?: return null
    return mapOf(
      "applicationId" to (stored.getString("result_application", "") ?: ""),
      "attemptId" to attempt,
      "ownerId" to (stored.getString("result_owner", "") ?: ""),
      "resultCode" to stored.getInt("result_code", Activity.RESULT_CANCELED),
      "data" to (stored.getString("result_data", "") ?: ""),
      "encryptedData" to (stored.getString("result_encrypted", "") ?: "")
    )
  }

  fun acknowledge(context: Context, attemptId: String) {
    // Clears the result only when the attempt id matches the stored one, so a stale acknowledge
    // leaves a different result in place.
    if (prefs(context).getString("result_attempt", "") != attemptId) return
    prefs(context).edit().remove("result_application").remove("result_attempt")
      .remove("result_owner").remove("result_code").remove("result_data")
      .remove("result_encrypted").commit()
  }

  companion object {
    const val REQUEST_CODE = 21316
    const val AGENCY = "protean.assisted.ekyc"
    const val DRIVER = "com.nsdl.panservicedriver"
    private const val PREFS = "sds_pan_result"
  }
}
