/*
 * Stand-in for the outside servers the app talks to: one HTTPS server on this machine (port 443)
 * that answers for both the transcription server's name and OpenAI's; the test JVM's hosts file
 * points both names here and trusts the throwaway certificate the build makes (src/build/
 * standin-tls.sh). Started in-process by tests and by the launcher.
 */
package info.telmelio.app.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandInServer private constructor(
    val transcription: TranscriptionServerStandIn,
    val openAi: OpenAiStandIn,
    private val server: HttpsServer,
) : AutoCloseable {

    override fun close() = server.stop(0)

    companion object {
        fun start(
            transcription: TranscriptionServerStandIn = TranscriptionServerStandIn(),
            openAi: OpenAiStandIn = OpenAiStandIn(),
            port: Int = 443,
        ): StandInServer {
            val password = System.getProperty("standin.password", "standin-pass").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                File(System.getProperty("standin.keystore", "target/standin-tls.p12")).inputStream().use { load(it, password) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
            val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = Executors.newCachedThreadPool()
            server.createContext("/v1/chat/completions", openAi::handle)
            server.createContext("/v1/", transcription::handle)
            server.start()
            return StandInServer(transcription, openAi, server)
        }
    }
}

internal fun HttpExchange.bearerToken(): String =
    requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

internal fun HttpExchange.respond(status: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

internal fun HttpExchange.respondError(status: Int, code: String, message: String) =
    respond(status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))
