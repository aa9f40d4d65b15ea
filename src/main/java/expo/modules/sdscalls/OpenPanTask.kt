/*
 * Wraps the arguments for module.pan.open in a Runnable so the call can be posted to another
 * thread; the promise is passed on untouched, leaving its settlement to open.
 */
package expo.modules.sdscalls

import android.app.Activity
import expo.modules.kotlin.Promise

class OpenPanTask(
  private val module: SdsCallsModule,
  private val activity: Activity,
  private val authorization: String,
  private val applicationId: String,
  private val attemptId: String,
  private val ownerId: String,
  private val promise: Promise
) : Runnable {
  override fun run() {
    module.pan.open(activity, authorization, applicationId, attemptId, ownerId, promise)
  }
}
