// Stands in for the internet the app talks to: one HTTPS server on 127.0.0.1:443 for every host in stubs/hosts, routed by Host header.
package stubs

import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Protocol
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Started by [start] (StubApplication calls it for every Robolectric run). The certificate is made
 * once per JVM and trusted through a generated trust store; each Robolectric sandbox has its own
 * copy of these classes, so the sandbox that calls [start] last takes over port 443.
 */
object StubServer {
    /** The hosts the app names (the same as stubs/hosts), all in the certificate. */
    val HOSTS = listOf(
        "www.api-service.example", "api.paygate.example", "checkout.example", "chatwoot.example",
        "www.panel-host.example", "api.example", "billing.example", "www.app-site.example",
        "www.appsite.example", "www.shop-portal.example", "localhost",
    )

    private const val OWNER_KEY = "stubs.server.owner"
    private const val RELAY_PORT_KEY = "stubs.relay.port"
    private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
    private const val PEM_KEY = "stubs.tls.pem"
    private const val TRUST_PASSWORD = "changeit"

    private val routes = ConcurrentHashMap<String, Dispatcher>()
    private val logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private var server: MockWebServer? = null
    private var owner: AutoCloseable? = null

    /** Starts (or takes over) the server, the trust and the AndroidKeyStore stand-in; idempotent. */
    @Synchronized
    fun start() {
        val (root, leaf) = certificates()
        trust(root)
        AndroidKeyStoreStub.install()
        if (server != null && System.getProperties()[OWNER_KEY] === owner) return
        (System.getProperties()[OWNER_KEY] as? AutoCloseable)?.close()
        builtInRoutes()
        val https = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory()
        var relay: TunnelRelay? = null
        val next = try {
            newServer(https).apply { start(LOOPBACK, 443) }.also { System.clearProperty(RELAY_PORT_KEY) }
        } catch (taken: BindException) {
            // Another process (a second test JVM on this machine) holds 443: serve on a free port and
            // let this JVM's clients reach it through a CONNECT relay chosen by the default ProxySelector.
            newServer(https).apply { start(LOOPBACK, 0) }.also {
                relay = TunnelRelay(it.port)
                System.setProperty(RELAY_PORT_KEY, relay!!.port.toString())
                RelaySelector.install()
                println("[stubs] 127.0.0.1:443 is taken; stand-ins reached through a CONNECT relay on port ${relay!!.port}")
            }
        }
        server = next
        val closer = AutoCloseable { relay?.close(); stop(next) }
        owner = closer
        System.getProperties()[OWNER_KEY] = closer
    }

    /** Sends requests for [host] to [dispatcher] (a websocket stand-in answers with `webSocketUpgrade`). */
    fun route(host: String, dispatcher: Dispatcher) {
        routes[host.lowercase()] = dispatcher
    }

    @Synchronized
    private fun stop(running: MockWebServer) {
        runCatching { running.close() }
        if (server === running) server = null
    }

    private fun newServer(https: SSLSocketFactory) = MockWebServer().apply {
        useHttps(https)
        protocols = listOf(Protocol.HTTP_1_1)
        dispatcher = router
    }

    private fun builtInRoutes() {
        route("www.api-service.example", AccountStub)
        PayStub.accounts = AccountStub
        route("api.paygate.example", PayStub)
        route(SupportStub.HOST, SupportStub)
    }

    private val router = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val host = (request.headers["Host"] ?: request.url.host).substringBefore(':').lowercase()
            val route = routes[host] ?: return MockResponse.Builder().code(404).body("No stand-in for $host").build()
            return runCatching { route.dispatch(request) }.getOrElse { error ->
                error.printStackTrace()
                MockResponse.Builder().code(500).body("Stand-in for $host failed: $error").build()
            }
        }
    }

    /** Root CA and server certificate, made once per JVM and kept as PEM in a system property. */
    private fun certificates(): Pair<HeldCertificate, HeldCertificate> {
        val saved = System.getProperty(PEM_KEY)
        if (saved != null) {
            val (root, leaf) = saved.split("\n#\n")
            return HeldCertificate.decode(root) to HeldCertificate.decode(leaf)
        }
        val root = HeldCertificate.Builder().commonName("Stand-in Root CA").certificateAuthority(0).build()
        val leaf = HeldCertificate.Builder().commonName("stand-ins").signedBy(root)
            .apply { HOSTS.forEach(::addSubjectAlternativeName) }
            .addSubjectAlternativeName("127.0.0.1")
            .build()
        val pem = { held: HeldCertificate -> held.certificatePem() + held.privateKeyPkcs8Pem() }
        System.setProperty(PEM_KEY, pem(root) + "\n#\n" + pem(leaf))
        return root to leaf
    }

    /** Points the JVM's default trust (javax.net.ssl.trustStore) at a store holding the root. */
    private fun trust(root: HeldCertificate) {
        if (System.getProperty("javax.net.ssl.trustStore")?.contains("stubs-trust") == true) return
        val file = File.createTempFile("stubs-trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("stand-in-root", root.certificate)
        file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
    }

    /** Accepts `CONNECT host:443`, answers 200 and pipes the bytes to the server's own port. */
    private class TunnelRelay(private val target: Int) : AutoCloseable {
        private val socket = ServerSocket(0, 50, LOOPBACK)
        val port: Int = socket.localPort

        init {
            thread(isDaemon = true, name = "stand-in relay") {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true, name = "stand-in tunnel") { runCatching { tunnel(client) } }
                }
            }
        }

        private fun tunnel(client: Socket) = client.use {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
            Socket(LOOPBACK, target).use { upstream ->
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val back = thread(isDaemon = true) {
                    runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
                    runCatching { client.shutdownOutput() }
                }
                runCatching { input.copyTo(upstream.getOutputStream()) }
                runCatching { upstream.shutdownOutput() }
                back.join()
            }
        }

        override fun close() = socket.close()
    }

    /** JVM-wide: sends the stand-in hosts to the relay while one runs, everything else as before. */
    private class RelaySelector(private val previous: ProxySelector?) : ProxySelector() {
        override fun select(uri: URI): List<Proxy> {
            val port = System.getProperty(RELAY_PORT_KEY)?.toIntOrNull()
            if (port != null && uri.host.orEmpty().lowercase() in HOSTS) return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(LOOPBACK, port)))
            return previous?.select(uri) ?: listOf(Proxy.NO_PROXY)
        }

        /**
         * Failures are dropped here and never passed on to the previous selector.
         */
        override fun connectFailed(uri: URI?, address: SocketAddress?, error: IOException?) = Unit

        companion object {
            fun install() {
                val current = ProxySelector.getDefault()
                if (current?.javaClass?.name != RelaySelector::class.java.name) ProxySelector.setDefault(RelaySelector(current))
            }
        }
    }
}
