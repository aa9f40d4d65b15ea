/*
 * Opens an https link in Chrome only, and only after PanBrowserPolicy accepts it. A rejected link
 * or a missing browser raises an exception that carries a user-facing message.
 */
package expo.modules.sdscalls

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a validated https verification link in Chrome only. */
object PanBrowser {
  fun open(context: Context, value: String): Boolean {
    val uri = Uri.parse(value)
    // A rejected link makes require throw IllegalArgumentException with this message, and nothing
    // is launched.
    require(PanBrowserPolicy.valid(value)) {
      "NSDL verification link is unavailable. Check application history."
    }
    // Because of setPackage, a missing or disabled Chrome raises ActivityNotFoundException, which
    // is rethrown as IllegalStateException. NEW_TASK lets a non-activity context start it.
    try {
      context.startActivity(
        Intent(Intent.ACTION_VIEW, uri)
          .setPackage("com.android.chrome")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    } catch (_: ActivityNotFoundException) {
      throw IllegalStateException(
        "Install or enable Google Chrome, then continue this application from My applications. You will not be charged again."
      )
    }
    return true
  }

}
