// Stand-in for the app's own backend (www.app-backend.example, api.example), which can't be had
// here: an HTTPS server on this machine, port 443, with the paths under /api/mobile/app that the
// app calls. Its admin side (the members below) puts in sessions, messages and calls; what the app
// posts is kept for reading back. The runs point the host names here through stubs/hosts and trust
// its certificate (target/backend.p12, made by the build) through the trust store.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object AppBackend {
  /** Bearer tokens of the sessions the server knows. */
  val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** Message id to its JSON object (title, body, type, expiresAt), and audio bytes by message id. */
  val messages = ConcurrentHashMap<String, String>()
  val audio = ConcurrentHashMap<String, ByteArray>()
  /** Call id to its session JSON object (state, direction, conferenceInvite). */
  val calls = ConcurrentHashMap<String, String>()
  /** What the app posted: each entry is "path body". */
  val posts = CopyOnWriteArrayList<String>()
  /** While set, every request is answered with this status (an outage). */
  @Volatile var outage: Int? = null
  private var server: HttpsServer? = null

  @Synchronized fun start() {
    if (server != null) return
    val store = KeyStore.getInstance("PKCS12")
    val file = File(System.getProperty("javax.net.ssl.trustStore", "target/backend.p12"))
    val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
    file.inputStream().use { store.load(it, password) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/api/mobile/app/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
      start()
    }
  }

  fun reset() {
    sessions.clear(); messages.clear(); audio.clear(); calls.clear(); posts.clear(); outage = null
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path.removePrefix("/api/mobile/app/")
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    outage?.let { return reply(exchange, it, "{}") }
    if (token == null || token !in sessions) return reply(exchange, 401, "{}")
    val parts = path.split("/")
    if (exchange.requestMethod == "POST") {
      posts += "$path $body"
      return reply(exchange, 200, "{\"data\":{}}")
    }
    val found = when {
      parts.size == 2 && parts[0] == "messages" -> messages[parts[1]]
      parts.size == 3 && parts[0] == "messages" && parts[2] == "audio" ->
        return audio[parts[1]]?.let { reply(exchange, 200, it) } ?: reply(exchange, 404, "{}".toByteArray())
      parts.size == 2 && parts[0] == "calls" -> calls[parts[1]]
      else -> null
    }
    if (found == null) reply(exchange, 404, "{}") else reply(exchange, 200, "{\"data\":$found}")
  }

  private fun reply(exchange: HttpExchange, status: Int, json: String) = reply(exchange, status, json.toByteArray())

  private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
    exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
  }
}
