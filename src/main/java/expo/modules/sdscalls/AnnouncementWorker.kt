/*
 * Runs a queued announcement fetch in the background: it checks for a stored session, fetches the
 * message, shows it as a notification and then sends a best-effort receipt.
 */
package expo.modules.sdscalls

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AnnouncementWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
  override fun doWork(): Result {
    val id = inputData.getString("campaignId") ?: return Result.failure()
    val context = applicationContext
    val session = CallSession.read(context) ?: return Result.success()
    val message = try {
      AppAnnouncements.request(context, id, session = session)
    } catch (_: Exception) {
      // runAttemptCount starts at 0, so thrown request errors are retried twice and the third
      // failing run gives up.
      return if (runAttemptCount >= 2) Result.failure() else Result.retry()
    }
    // If the session changed during the request, the message belongs to another session and is
    // dropped.
    if (message == null || session != CallSession.read(context)) return Result.success()
    if (!AppAnnouncements.notificationsAllowed(context)) return Result.success()
    try { AppAnnouncements.show(context, id, message) } catch (_: SecurityException) { return Result.success() }
    try { AppAnnouncements.request(context, id, true, session) } catch (_: Exception) {}
    return Result.success()
  }
}
