// Stand-in for the proxy core (Xray-core), a native engine that can't be had on the JVM. It takes the
// same JSON config, starts and stops, and measures a server's delay for real by timing a TCP
// connection to the host and port of the config's first proxy outbound; it relays no traffic.
package cosmos.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.Socket

class ProxyCore(private val config: String) {
    @Volatile
    var running = false
        private set

    fun start() {
        requireNotNull(proxyOutbound(config)) { "No proxy outbound in the config" }
        running = true
    }

    fun stop() {
        running = false
    }

    /** The delay through the running core, or -1 when it is stopped or the server does not answer. */
    fun measureDelay(): Long = if (running) measureOutboundDelay(config) else -1L

    companion object {
        private val direct = setOf("freedom", "blackhole", "dns", "loopback")

        @Volatile
        var assetPath = ""
            private set

        fun initEnv(path: String) {
            assetPath = path
        }

        /** Milliseconds to connect to the config's proxy server (at least 1), or -1 on failure. */
        fun measureOutboundDelay(config: String, timeoutMillis: Int = 3_000): Long {
            val (host, port) = runCatching { proxyOutbound(config) }.getOrNull() ?: return -1L
            val started = System.nanoTime()
            return try {
                Socket().use { it.connect(InetSocketAddress(host, port), timeoutMillis) }
                ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L)
            } catch (_: Exception) {
                -1L
            }
        }

        private fun proxyOutbound(config: String): Pair<String, Int>? {
            val outbound = JsonParser.parseString(config).asJsonObject.getAsJsonArray("outbounds")
                ?.map { it.asJsonObject }?.firstOrNull { it["protocol"]?.asString !in direct } ?: return null
            val settings = outbound.getAsJsonObject("settings") ?: return null
            val server: JsonObject = (settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers"))
                ?.firstOrNull()?.asJsonObject ?: return null
            return server["address"].asString to server["port"].asInt
        }
    }
}
