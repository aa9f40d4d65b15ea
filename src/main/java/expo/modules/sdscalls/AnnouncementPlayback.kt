/*
 * Pairs an announcement id with whether the user requested it manually.
 */
package expo.modules.sdscalls

data class AnnouncementPlayback(val id: String, val manual: Boolean)
