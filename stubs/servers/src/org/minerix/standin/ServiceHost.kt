/*
 * Stand-in host for the app's fixed HTTPS services (cloud-service.example, updates-host.example, api.subdl.com,
 * the sports feeds: see stubs/hosts). The app's URLs stay as written: the JVM settings in the pom's
 * standin.jvm property resolve those names from stubs/hosts and trust stubs/standin.p12, whose certificate
 * names them all. One HTTPS server listens on port 443 of the address stubs/hosts gives the names and
 * hands each request to the service registered for its Host header; an unknown host gets 404.
 * Inside a test JVM, start it after Robolectric has installed its TLS provider (in @Before).
 */
package org.minerix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ServiceHost private constructor(private val services: Map<String, HttpHandler>) {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getByName(services.keys.first()), 443), 64).apply {
        val store = KeyStore.getInstance("PKCS12").apply { File(STORE).inputStream().use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        executor = Executors.newCachedThreadPool { Thread(it, "service-standin").apply { isDaemon = true } }
        createContext("/") { x -> x.use { route(it) } }
        start()
    }

    private fun route(x: HttpExchange) {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val service = services[host] ?: return ProviderServer.send(x, 404, "text/plain", "unknown host".toByteArray())
        try {
            service.handle(x)
        } catch (e: Exception) {
            runCatching { ProviderServer.send(x, 500, "application/json", "{\"error\":\"${e.javaClass.simpleName}\"}".toByteArray()) }
        }
    }

    fun stop() = server.stop(0)

    companion object {
        private const val STORE = "stubs/standin.p12"
        private val PASSWORD = "changeit".toCharArray()

        /** Starts the host with the services given, each under its host names. */
        fun start(vararg services: Pair<String, HttpHandler>) = ServiceHost(linkedMapOf(*services))
    }
}
