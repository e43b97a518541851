package partisan.weforge.xyz.pulse.stubs

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the donation server, a licence server, on 127.0.0.1: it refuses every token.
 * /api/alive answers true, /api/check answers 0 (no role) and /api/activate answers false.
 * Point the app at it with the default shared preferences key donation_api = apiBase.
 */
class DonationServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val apiBase get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        mapOf("alive" to "true", "check" to "0", "activate" to "false").forEach { (request, answer) ->
            server.createContext("/api/$request") { exchange ->
                val body = answer.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
