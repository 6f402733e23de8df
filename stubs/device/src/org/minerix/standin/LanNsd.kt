/*
 * Stand-in for the home network's DNS-SD (mDNS) as Android's NsdManager reaches it: Robolectric's NsdManager
 * only records calls, and no multicast network exists here. A Robolectric shadow (a test names it in
 * @Config(shadows = [LanNsd::class])) whose registered services are files in one folder shared by the
 * devices (JVMs) of a run: registerService writes <folder>/<type>/<name>.json with the port, the TXT
 * attributes and this device's LAN address; discoverServices looks at the type's folder every 200 ms and
 * reports services found and lost; resolveService reads the file. Callbacks come on a thread of their own,
 * as NsdManager's do. The folder is the system property standin.nsd, else a new temporary folder of this JVM.
 */
package org.minerix.standin

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class LanNsd : ShadowNsdManager() {
    companion object {
        val folder: File by lazy {
            System.getProperty("standin.nsd")?.let(::File)?.apply { mkdirs() }
                ?: Files.createTempDirectory("lan-nsd").toFile().apply { deleteOnExit() }
        }
        private val registered = ConcurrentHashMap<NsdManager.RegistrationListener, File>()
        private val discoveries = ConcurrentHashMap<NsdManager.DiscoveryListener, Thread>()
        private val callbacks = Executors.newSingleThreadExecutor { Thread(it, "lan-nsd").apply { isDaemon = true } }

        /** This device's address on the home network: the first private IPv4 address of an interface that is up. */
        fun address(): Inet4Address = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().first { it.isSiteLocalAddress }

        private fun file(type: String, name: String) = File(File(folder, type.trim('.').replace('.', '-')), "$name.json")
    }

    @Implementation
    override fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) {
        val file = file(info.serviceType, info.serviceName)
        val attributes = JSONObject().apply { info.attributes.forEach { (key, value) -> put(key, Base64.getEncoder().encodeToString(value)) } }
        file.parentFile.mkdirs()
        file.writeText(JSONObject().put("port", info.port).put("host", address().hostAddress).put("attributes", attributes).toString())
        registered[listener] = file
        callbacks.execute { listener.onServiceRegistered(info) }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        val file = registered.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        file.delete()
        callbacks.execute { listener.onServiceUnregistered(NsdServiceInfo().apply { serviceName = file.nameWithoutExtension }) }
    }

    @Implementation
    override fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
        val watcher = Thread({
            val known = HashSet<String>()
            try {
                callbacks.execute { listener.onDiscoveryStarted(type) }
                while (true) {
                    val names = file(type, "-").parentFile.listFiles { it: File -> it.name.endsWith(".json") }.orEmpty().map { it.nameWithoutExtension }.toSet()
                    (names - known).forEach { name -> callbacks.execute { listener.onServiceFound(info(type, name)) } }
                    (known - names).forEach { name -> callbacks.execute { listener.onServiceLost(info(type, name)) } }
                    known.clear(); known += names
                    Thread.sleep(200)
                }
            } catch (_: InterruptedException) {
                callbacks.execute { listener.onDiscoveryStopped(type) }
            }
        }, "lan-nsd-discovery").apply { isDaemon = true }
        discoveries[listener] = watcher
        watcher.start()
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        (discoveries.remove(listener) ?: throw IllegalArgumentException("listener not registered")).interrupt()
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        callbacks.execute {
            val record = runCatching { JSONObject(file(info.serviceType, info.serviceName).readText()) }.getOrNull()
                ?: return@execute listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
            val attributes = record.getJSONObject("attributes")
            listener.onServiceResolved(info(info.serviceType, info.serviceName).apply {
                host = InetAddress.getByName(record.getString("host"))
                port = record.getInt("port")
                attributes.keys().forEach { setAttribute(it, String(Base64.getDecoder().decode(attributes.getString(it)))) }
            })
        }
    }

    private fun info(type: String, name: String) = NsdServiceInfo().apply { serviceType = type; serviceName = name }
}
