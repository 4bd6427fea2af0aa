// Stand-in for the vendor's servers, which can't be had here: the account API (service.example),
// TV pairing (tv-pairing.example), the subscription hosts (sub.*.example), the update, message and
// remote-config files, and the proxy nodes the subscriptions name. Sign-in and billing are plain
// stand-ins: a registration code is written to the log, and an invoice stays unpaid until a test
// calls markPaid. State lives in memory, seeded from seed.json beside this file.
// It listens on 127.0.0.1:443; the JVM reaches it through -Djdk.net.hosts.file=stubs/server/hosts
// and trusts it through -Djavax.net.ssl.trustStore=stubs/server/truststore.p12 (see README).
package cosmos.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

object StubServer {
    private const val REGISTRY = "cosmos.stub.server"
    private val folder = File(System.getProperty("cosmos.stub.dir") ?: "stubs/server")
    private var https: HttpsServer? = null
    private val nodes = mutableListOf<ServerSocket>()
    lateinit var state: StubState
        private set

    /**
     * Starts the server, or only resets its state to the seed when it already runs. Robolectric
     * loads this class again for each sandbox, so the running copy is registered JVM-wide and a new
     * copy closes the old one and takes over the port.
     */
    @Synchronized
    fun start(port: Int = 443) {
        reset()
        val registry = System.getProperties()
        if (https != null && registry[REGISTRY] === closer) return
        (registry[REGISTRY] as? AutoCloseable)?.close()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(folder, "server.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> handle(exchange) }
            executor = Executors.newCachedThreadPool { Thread(it, "cosmos-stub").apply { isDaemon = true } }
            start()
        }
        // The proxy nodes that answer: a bare TCP listener each, so a connection to them succeeds.
        state.listening.forEach { node ->
            val socket = ServerSocket().apply { reuseAddress = true }
            socket.bind(InetSocketAddress("127.0.0.1", state.servers.getValue(node).port), 50)
            nodes += socket
            thread(isDaemon = true, name = "cosmos-node-$node") {
                while (!socket.isClosed) runCatching { socket.accept().use { it.getInputStream().read() } }
            }
        }
        registry[REGISTRY] = closer
        log("listening on 127.0.0.1:$port")
    }

    private val closer = AutoCloseable {
        https?.stop(0)
        https = null
        nodes.forEach { it.close() }
        nodes.clear()
    }

    @Synchronized
    fun reset() {
        state = StubState(JsonParser.parseString(File(folder, "seed.json").readText()).asJsonObject)
    }

    fun log(text: String) = println("[cosmos-stub] $text")

    /** The code last e-mailed to [email] during registration; a test reads it as the user would. */
    fun registrationCode(email: String): String? = synchronized(state) { state.challenges.values.lastOrNull { it.email == email }?.code }

    /** Billing stand-in: only a test's own call marks an invoice paid. */
    fun markPaid(orderId: String) = synchronized(state) { state.provision(orderId) }

    /** Moves the server's clock forward, so codes and terms can expire. */
    fun advance(seconds: Long) = synchronized(state) { state.offset += seconds }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val host = it.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = it.requestURI.rawPath
        val query = it.requestURI.rawQuery.orEmpty().split('&').filter { p -> '=' in p }
            .associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }
        try {
            when {
                synchronized(state) { host in state.dropping } -> {
                    it.sendResponseHeaders(200, 64)
                    it.responseBody.write("{".toByteArray())
                }
                host == "service.example" || host == "tv-pairing.example" -> {
                    val body = runCatching { JsonParser.parseString(it.requestBody.readBytes().decodeToString()).asJsonObject }.getOrNull()
                        ?: return@use reply(it, 400, error("invalid_request"))
                    val action = query["action"].orEmpty()
                    val (status, answer) = synchronized(state) {
                        if (host == "service.example") state.account(action, body) else state.tv(action.removePrefix("android_tv_"), body)
                    }
                    log("$host $action -> $status ${answer.get("error")?.asString.orEmpty()}")
                    reply(it, status, answer)
                }
                host.startsWith("sub.") && host.endsWith(".example") -> subscription(it, path.trim('/'))
                path == "/android/update.json" && host in setOf("updates.primary.example", "primary.example", "mirror.example") ->
                    synchronized(state) { state.release }?.let { release -> reply(it, 200, release) } ?: reply(it, 404, JsonObject())
                path == "/android/messages.json" && host == "updates.app-vendor.example" ->
                    reply(it, 200, synchronized(state) { state.messages() })
                host == "www.gstatic.com" && path == "/generate_204" -> it.sendResponseHeaders(204, -1)
                else -> reply(it, 404, error("not_found"))
            }
        } catch (e: Exception) {
            log("$host$path failed: $e")
            reply(it, 500, error("internal"))
        }
    }

    private fun subscription(exchange: HttpExchange, token: String) {
        val headers = exchange.requestHeaders
        val outcome = synchronized(state) {
            val sub = state.subscriptions[token] ?: return reply(exchange, 404, error("not_found"))
            val hwid = headers.getFirst("x-hwid")
            if (hwid != null && hwid !in sub.devices && sub.devices.size >= sub.deviceLimit) return@synchronized null
            if (hwid != null) sub.devices.getOrPut(hwid) {
                StubState.Device(
                    headers.getFirst("x-device-model") ?: "Устройство", headers.getFirst("x-device-os") ?: "Android",
                    headers.getFirst("x-ver-os").orEmpty(), headers.getFirst("User-Agent").orEmpty().substringAfterLast(' '), state.now(),
                )
            }.lastSeen = state.now()
            sub to state.subscriptionBody(sub)
        }
        if (outcome == null) {
            exchange.responseHeaders.add("x-hwid-max-devices-reached", "true")
            return reply(exchange, 403, error("device_limit"))
        }
        exchange.responseHeaders.add("Subscription-Userinfo", "upload=0; download=0; total=0; expire=${outcome.first.expire}")
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        val bytes = outcome.second.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun error(code: String) = JsonObject().apply { addProperty("ok", false); addProperty("error", code) }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    /** Starts the server alone, for tries by hand. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 443)
        Thread.currentThread().join()
    }

    internal fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach(::add) }
}
