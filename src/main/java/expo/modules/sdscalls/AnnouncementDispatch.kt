/*
 * Holds the checks used before and during playback: identifier format, playable types and strict
 * expiry. receive() decides whether to call the start callback, then always enqueues a valid
 * announcement.
 */
package expo.modules.sdscalls

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/// Decides whether a received announcement starts the audio service
/// before it is enqueued as delivered.
object AnnouncementDispatch {
  /** Accepts UUID-formatted identifiers in either letter case. */
  fun valid(id: String): Boolean =
    Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
      .matches(id)

  fun audio(type: String?): Boolean = type == "voice" || type == "audio"

  /**
   * Accepts only canonical millisecond ISO timestamps. A
   * malformed expiry must never be treated as immortal.
   */
  fun unexpired(value: String, now: Long = System.currentTimeMillis()): Boolean {
    return try {
      val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply {
          timeZone = TimeZone.getTimeZone("UTC")
          isLenient = false
        }
      val position = ParsePosition(0)
      val parsed: Date? = formatter.parse(value, position)
      // The whole string must parse, so trailing text or a missing millisecond part returns false,
      // and the expiry must be strictly later than now.
      parsed != null && position.index == value.length && parsed.time > now
    } catch (error: Exception) {
      false
    }
  }

  fun receive(
    id: String,
    type: String?,
    highPriority: Boolean,
    consent: Boolean,
    notifications: Boolean,
    session: Boolean,
    start: () -> Unit,
    enqueue: () -> Unit,
    failed: (Exception) -> Unit
  ) {
    // An invalid id is neither started nor enqueued.
    if (!valid(id)) return
    if (
      highPriority &&
      consent &&
      notifications &&
      session &&
      (type.isNullOrBlank() || audio(type))
    ) {
      // A start failure goes to failed and does not prevent enqueue.
      try {
        start()
      } catch (error: Exception) {
        failed(error)
      }
    }
    enqueue()
  }
}
