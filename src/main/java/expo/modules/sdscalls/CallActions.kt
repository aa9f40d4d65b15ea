/*
 * Stores one pending call action (answer, end or reject) in private shared preferences so the app
 * can pick it up once launched or resumed. answer, end and reject each validate the call id,
 * update the telecom layer, store an entry with a fresh request id and an expiry, then invoke
 * changed. answer keeps an existing entry for the same call instead of replacing it. answer and
 * end also bring the app's launch activity forward. The app reads the entry with pending and
 * removes it with acknowledge; preference access is serialized on the object's monitor.
 */
package expo.modules.sdscalls

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.UUID

object CallActions {
    private const val PREFS = "sds_call_action"
    /**
     * Invoked after each stored action; volatile so a listener set on one thread is seen by the
     * thread running the action.
     */
    @Volatile var changed: (() -> Unit)? = null

    @Synchronized fun pending(context: Context): Map<String, Any>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val callId = prefs.getString("callId", null) ?: return null
        val expiresAt = prefs.getLong("expiresAt", 0)
        // Expired entries are wiped on read, so pending never returns a stale action. commit
        // writes synchronously before returning.
        if (expiresAt <= System.currentTimeMillis()) {
            prefs.edit().clear().commit(); return null
        }
        // A missing requestId falls back to an empty string, and a missing action falls back to
        // answer.
        return mapOf("callId" to callId, "requestId" to (prefs.getString("requestId", "") ?: ""),
            "action" to (prefs.getString("action", "answer") ?: "answer"), "expiresAt" to expiresAt)
    }

    @Synchronized fun acknowledge(context: Context, requestId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Clears only on a matching request id, so acknowledging an older request cannot drop a
        // newer action written since.
        if (prefs.getString("requestId", null) == requestId) prefs.edit().clear().commit()
    }

    @Synchronized fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    fun answer(context: Context, callId: String, expiresAt: Long): Boolean {
        // Requires exactly 36 hex-digit or dash characters and a deadline still in the future.
        if (!callId.matches(Regex("[a-fA-F0-9-]{36}")) || expiresAt <= System.currentTimeMillis())
            return false
        // Holding the lock across read and write makes the check-then-store atomic. A repeated tap
        // for a call that is still pending keeps its existing request id.
        synchronized(this) {
            val existing = pending(context)
            if (existing?.get("callId") != callId) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("callId", callId).putString("action", "answer")
                    .putString("requestId", UUID.randomUUID().toString())
                    .putLong("expiresAt", expiresAt).commit()
            }
        }
        CallNotifications.silence(context, callId)
        SdsTelecom.answerRequested(callId)
        changed?.invoke()
        // The event runs on its own thread with exceptions dropped, so it neither blocks nor fails
        // the answer path.
        Thread { try { CallSession.event(context, callId, "native_answer_tap") } catch (_: Exception) {} }.start()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var started = false
        launch?.apply {
            action = Intent.ACTION_VIEW
            // The deep link carries the call id and accept=1. The flags bring an existing activity
            // to the front instead of stacking a new one.
            data = Uri.parse("sds://comms/call?callId=$callId&accept=1")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            try { context.startActivity(this); started = true } catch (_: Exception) {}
        }
        // Returns false when there is no launch intent or starting it throws, even though the
        // action is already stored.
        return started
    }

    fun end(context: Context, callId: String) {
        if (!callId.matches(Regex("[a-fA-F0-9-]{36}"))) return
        SdsTelecom.end(callId, android.telecom.DisconnectCause.LOCAL)
        synchronized(this) {
            // Unlike answer, end always overwrites any stored entry and gives it 30,000 ms to be
            // picked up.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("callId", callId).putString("action", "end")
                .putString("requestId", UUID.randomUUID().toString())
                .putLong("expiresAt", System.currentTimeMillis() + 30_000).commit()
        }
        changed?.invoke()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Brings the app forward without a deep link; a failure to start is ignored.
        launch?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            try { context.startActivity(this) } catch (_: Exception) {}
        }
    }

    fun reject(context: Context, callId: String) {
        if (!callId.matches(Regex("[a-fA-F0-9-]{36}"))) return
        // Uses the REJECTED cause, stores the entry like end, but does not launch the app.
        SdsTelecom.end(callId, android.telecom.DisconnectCause.REJECTED)
        synchronized(this) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("callId", callId).putString("action", "reject")
                .putString("requestId", UUID.randomUUID().toString())
                .putLong("expiresAt", System.currentTimeMillis() + 30_000).commit()
        }
        changed?.invoke()
    }
}
