/*
 * Accepts only https URIs with no user info whose host contains a dot, is not all digits and dots,
 * and has no colon; any parse error yields false.
 */
package expo.modules.sdscalls

import java.net.URI

object PanBrowserPolicy {
  fun valid(value: String): Boolean = try {
    val uri = URI(value)
    uri.scheme == "https" && uri.rawUserInfo == null && uri.host?.let {
      '.' in it && !it.matches(Regex("[0-9.]+")) && ':' !in it
    } == true
  } catch (_: Exception) { false }
}
