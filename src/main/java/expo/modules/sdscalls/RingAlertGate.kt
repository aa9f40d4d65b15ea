/*
 * Lets the alert for one call start at most once, only before its expiry and only if it has not
 * been silenced; all three methods are synchronized on the instance.
 */
package expo.modules.sdscalls

class RingAlertGate {
  private var id = ""
  private var expiresAt = 0L
  private var active = false
  private var silenced = false

  @Synchronized
  fun reset(callId: String, expiresAt: Long) {
    // A repeated reset for the same id keeps the current state, so it cannot re-arm a claimed or
    // silenced alert.
    if (id == callId) return
    id = callId
    this.expiresAt = expiresAt
    active = false
    silenced = false
  }

  @Synchronized
  fun claim(callId: String, now: Long): Boolean {
    // For example, with expiresAt 1000, claim at 999 succeeds once and a second claim fails
    // because active is now set; claim at 1000 fails.
    if (
      id != callId ||
      active ||
      silenced ||
      now >= expiresAt
    ) return false

    active = true
    return true
  }

  @Synchronized
  fun silence() {
    silenced = true
  }
}
