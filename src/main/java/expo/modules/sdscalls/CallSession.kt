package expo.modules.sdscalls

import android.content.Context
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The signed-in session token kept on the device, and the calls backend asked with it. Requests use
 * the announcement backend's host, bearer token, time-outs, no redirects and `data` envelope.
 */
object CallSession {
  private const val API = "https://www.app-backend.example/api/mobile/app"

  private fun prefs(context: Context) = context.getSharedPreferences("sds_call_session", Context.MODE_PRIVATE)

  /** A null or empty token signs out. */
  fun save(context: Context, token: String?) {
    val edit = prefs(context).edit()
    if (token.isNullOrEmpty()) edit.remove("token") else edit.putString("token", token)
    edit.commit()
  }

  fun read(context: Context): String? = prefs(context).getString("token", null)

  fun exists(context: Context): Boolean = read(context) != null

  /** The call's current session; null without a session or for a call the server does not know. */
  fun request(context: Context, callId: String): JSONObject? {
    if (!callId.matches(Regex("[a-fA-F0-9-]{36}"))) return null
    return send(context, "$API/calls/$callId", null)
  }

  fun event(context: Context, callId: String, name: String) {
    if (!callId.matches(Regex("[a-fA-F0-9-]{36}"))) return
    send(context, "$API/calls/$callId/events", JSONObject().put("event", name))
  }

  fun registerDevice(context: Context, token: String) {
    send(context, "$API/devices", JSONObject().put("token", token).put("platform", "android"))
  }

  /** A body makes the request a POST. */
  private fun send(context: Context, address: String, body: JSONObject?): JSONObject? {
    val token = read(context) ?: return null
    val connection = URL(address).openConnection() as HttpsURLConnection
    try {
      connection.apply {
        connectTimeout = 6000
        readTimeout = 6000
        instanceFollowRedirects = false
        setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
      }
      val code = connection.responseCode
      if (code == 429 || code in 500..599) throw IOException("Temporary call request failure")
      if (code != 200) return null
      val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.take(65536)
      return JSONObject(text).optJSONObject("data")
    } finally { connection.disconnect() }
  }
}
