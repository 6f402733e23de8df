/*
 * Advertises and discovers DNS-SD services through NsdManager, with the presence flag choosing
 * between two service types. advertise registers one service that carries the pin and session as
 * TXT attributes. find starts discovery, queues the services it finds and resolves them one at a
 * time, checking each result before passing a JSON description to the found callback. close sets a
 * volatile flag that stops further resolution and callbacks, then unregisters and stops discovery.
 * Only the most recent listener of each kind is held.
 */
package org.minerix.launcher

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

class MirrorDiscovery(
    context: Context,
    private val presence: Boolean = false
) : Closeable {
    private val manager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Presence mode uses its own service type, so discovery in one mode never returns services
     * advertised in the other.
     */
    private val type = if (presence) "_ks-presence._tcp." else "_minerix._tcp."
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    @Volatile private var closed = false

    fun advertise(invite: JSONObject) {
        val info = NsdServiceInfo().apply {
            // The name is the prefix plus the first 12 characters of the session (presence) or the
            // pin; find drops any name without this prefix.
            serviceName = "MineRix-" + (if (presence) invite.getString("session") else invite.getString("pin")).take(12)
            serviceType = type
            port = invite.getInt("port")
            setAttribute("pin", invite.getString("pin"))
            setAttribute("session", invite.getString("session"))
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(s: NsdServiceInfo) {}
            override fun onRegistrationFailed(s: NsdServiceInfo, e: Int) {}
            override fun onServiceUnregistered(s: NsdServiceInfo) {}
            override fun onUnregistrationFailed(s: NsdServiceInfo, e: Int) {}
        }
        // A second advertise call replaces this reference, so close unregisters only the latest
        // registration.
        registration = listener
        // Exceptions from registerService are swallowed and the failure callbacks are empty; a
        // missing invite key instead throws JSONException before anything is registered.
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    fun find(pin: String, lost: (String) -> Unit = {}, found: (JSONObject) -> Unit) {
        // Used only in presence mode: it caps and dedupes names, and a resolved presence service
        // must still be in it, so a service lost mid-resolution is dropped.
        val seen = linkedSetOf<String>()
        val pending = ConcurrentLinkedQueue<NsdServiceInfo>()
        // Guarded by the pending monitor so that at most one resolveService is in flight.
        var resolving = false
        // Resolves queued services one at a time
        fun resolveNext() {
            val (info, lock) = synchronized(pending) {
                if (resolving || closed) return
                pending.poll()?.also { resolving = true } to pending
            }
            if (info == null) return
            manager.resolveService(info, object : NsdManager.ResolveListener {
                // Failure clears the flag and moves on, so one bad entry does not stall the queue.
                override fun onResolveFailed(s: NsdServiceInfo, err: Int) { synchronized(lock) { resolving = false }; resolveNext() }
                override fun onServiceResolved(s: NsdServiceInfo) {
                    synchronized(lock) { resolving = false }
                    val candidate = s.attributes["pin"]?.toString(Charsets.UTF_8)
                    val host = s.host?.hostAddress.orEmpty()
                    val session = s.attributes["session"]?.toString(Charsets.UTF_8).orEmpty()
                    // Accepts only a 64-character lowercase hex pin, equal to the requested pin
                    // unless that is empty, a port from 1024 to 65535, a host passing
                    // MirrorRules.privateHost and a 22-character session; port 80 is rejected.
                    if (!closed && candidate != null && (pin.isEmpty() || candidate == pin) && candidate.matches(Regex("[a-f0-9]{64}")) &&
                        (!presence || synchronized(lock) { seen.contains(s.serviceName) }) &&
                        s.port in 1024 until 65536 && MirrorRules.privateHost(host) &&
                        session.matches(Regex("[A-Za-z0-9_-]{22}"))
                    ) found(JSONObject().put("v", 1).put("host", host).put("port", s.port).put("pin", candidate).put("session", session).put("invite", CloudCrypto.b64(ByteArray(32))).put("serviceName", s.serviceName))
                    // Continues with the next queued service whether or not this one was accepted.
                    resolveNext()
                }
            })
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onServiceFound(s: NsdServiceInfo) {
                if (closed || !s.serviceName.startsWith("MineRix-")) return
                synchronized(pending) {
                    // Presence mode tracks at most 16 services, each queued once
                    if (presence && (seen.size >= 16 || pending.size >= 16 || !seen.add(s.serviceName))) return
                    pending.add(s)
                }
                resolveNext()
            }
            // Removing the name lets the service be queued again if it reappears; outside presence
            // mode losses are ignored and lost is never called.
            override fun onServiceLost(s: NsdServiceInfo) { if (presence) { synchronized(pending) { seen.remove(s.serviceName); pending.removeAll { it.serviceName == s.serviceName } }; lost(s.serviceName) } }
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
        }
        discovery = listener
        manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    override fun close() {
        // Set first so that resolutions still in flight stop calling found.
        closed = true
        registration?.let { runCatching { manager.unregisterService(it) } }
        discovery?.let { runCatching { manager.stopServiceDiscovery(it) } }
        registration = null; discovery = null
    }
}
