/*
 * Keeps pending plays in order and at most one active play. next promotes the head only when idle,
 * and complete or clear frees the active slot.
 */
package expo.modules.sdscalls

import java.util.ArrayDeque

/** Bounded queue confined to the service's main-thread scheduler. */
class AnnouncementPlaybackQueue {
  private val pending = ArrayDeque<AnnouncementPlayback>()
  var active: AnnouncementPlayback? = null
    private set

  fun add(id: String, manual: Boolean, played: Boolean): Boolean {
    // An already played id is accepted only for a manual request.
    if (!AnnouncementDispatch.valid(id) || (played && !manual)) return false
    if (active?.id == id || pending.any { it.id == id } || pending.size >= 20) return false
    pending.add(AnnouncementPlayback(id, manual))
    return true
  }

  fun next(): AnnouncementPlayback? {
    if (active != null) return null
    active = pending.pollFirst()
    return active
  }

  fun complete() { active = null }

  fun clear() {
    pending.clear()
    active = null
  }
}
