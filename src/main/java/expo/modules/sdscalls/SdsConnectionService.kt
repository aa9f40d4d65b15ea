/*
 * Builds incoming Telecom connections from the call id carried in the request extras. A call whose
 * SdsTelecom entry is missing or already expired is ended as canceled.
 */
package expo.modules.sdscalls

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

// Creates the self-managed connections for incoming SDS calls.
class SdsConnectionService : ConnectionService() {
  /**
   * Checks the nested incoming-call extras first, then the top-level extras, and falls back to an
   * empty id.
   */
  private fun id(request: ConnectionRequest): String {
    val incoming = request.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
    return incoming?.getString("sdsCallId") ?: request.extras?.getString("sdsCallId") ?: ""
  }

  override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
    val callId = id(request)
    val entry = SdsTelecom.entry(callId)
    if (entry == null || entry.expires <= System.currentTimeMillis()) {
      // The entry is ended before the failed connection returns.
      SdsTelecom.end(callId, DisconnectCause.CANCELED)
      return Connection.createFailedConnection(DisconnectCause(DisconnectCause.CANCELED))
    }
    // Attaching registers the new connection with SdsTelecom under the call id.
    return SdsConnection(applicationContext, entry).also { SdsTelecom.attach(callId, it) }
  }

  override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) {
    // Called when Telecom refuses the call; the id is passed on to SdsTelecom.denied.
    SdsTelecom.denied(applicationContext, id(request))
  }
}
