/*
 * Keeps a presence listener and discovery advertisement running on the device's private IPv4
 * address of its default Wi-Fi or Ethernet network. It does this only while the saved membership
 * still matches the given account and active profile. Every network callback queues a re-check on
 * one worker thread, which tears down the old listener and builds a new one whenever the chosen
 * endpoint changes. Incoming requests are limited to private peers and handed to a presence
 * protocol that describes or promotes playback through the supplied callbacks. Closing drops those
 * callbacks and queues teardown on the same worker before shutting it down.
 */
package org.minerix.launcher

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Executors
import org.json.JSONObject

internal class MirrorPlaybackPresence(
    context: Context,
    private val account: String,
    private val profile: String,
    promote: (VerifiedMirrorPermit, String, Inet4Address, () -> Boolean) -> java.util.concurrent.CompletableFuture<JSONObject>,
    description: () -> JSONObject
) : Closeable {
    private val app = context.applicationContext
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The listener, advertisement and bound fields are read and written only by tasks on this
     * single thread, so they need no volatile.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @Volatile private var promotePlayback: ((VerifiedMirrorPermit, String, Inet4Address, () -> Boolean) -> java.util.concurrent.CompletableFuture<JSONObject>)? = promote
    @Volatile private var playbackDescription: (() -> JSONObject)? = description
    @Volatile private var advertisedSession: String? = null
    private var advertisement: MirrorDiscovery? = null
    private var listener: MirrorServer? = null
    private var bound: Endpoint? = null
    @Volatile private var closed = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update()
        override fun onLost(network: Network) = update()
        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) = update()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update()
    }

    init {
        // A failed registration is ignored. The initial update still runs once, so a listener can
        // still start on the network that is current at construction.
        runCatching { connectivity.registerDefaultNetworkCallback(callback) }
        update()
    }

    /**
     * This is true only while open and while the session matches the one from the current
     * invitation. It turns false as soon as stopListener clears it.
     */
    fun ownsSession(session: String): Boolean = !closed && advertisedSession == session

    // Only a private IPv4 address of the default Wi-Fi or Ethernet network is used;
    // VPN and other routes are skipped.
    private fun selectedAddress(): Endpoint? {
        val network = connectivity.activeNetwork ?: return null
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return null
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
            (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        ) return null
        val link = connectivity.getLinkProperties(network)
        val entry = link?.linkAddresses?.firstOrNull {
            val address = it.address
            address is Inet4Address &&
                it.prefixLength in 1..32 &&
                MirrorRules.privateHost(address.hostAddress.orEmpty())
        } ?: return null
        return Endpoint(network, entry.address as Inet4Address, entry.prefixLength)
    }

    private fun sameScope(): Boolean {
        val saved = MembershipStore(app).load()
        val token = saved.optString("token")
        val device = saved.optString("deviceId")
        val saveAccount = saved.optJSONObject("status")?.optString("accountId")
        // The token and device id must be non-empty. The stored status account must equal this
        // account, and the active profile must equal the constructor's profile. A missing status
        // gives null, which never equals the account.
        return account.isNotEmpty() && token.isNotEmpty() && device.isNotEmpty() &&
            saveAccount == account && ProfileStore(app, account).active().id == profile
    }

    private fun update() {
        runCatching {
            worker.execute {
                val selected = runCatching { if (closed || !sameScope()) null else selectedAddress() }.getOrNull()
                // Endpoint is a data class, so an unchanged network, address and prefix compare
                // equal and the running listener is kept. Null equals null when nothing is bound
                // and nothing is selected.
                if (selected == bound) return@execute
                stopListener()
                val host = selected ?: return@execute
                runCatching {
                    // This is evaluated on each call, so later protocol requests fail their scope
                    // check once the account, profile or address no longer matches this host.
                    val scopeCurrent = { runCatching { sameScope() && selectedAddress() == host }.getOrDefault(false) }
                    val protocol = MirrorPresenceProtocol(profile, account,
                        { !closed && scopeCurrent() },
                        { playbackDescription?.invoke() ?: error("Unavailable") },
                        { ticket, scope -> MirrorAccount.verifyScoped(app, ticket, scope) },
                        { scope -> MirrorAccount.scopedPermit(app, scope).getString("ticket") },
                        { proof, peer ->
                            promotePlayback?.invoke(proof, peer, host.address, scopeCurrent)
                                ?: error("Unavailable")
                        })
                    listener = MirrorServer(PresenceOnlyContent, { JSONObject() }, {},
                        presence = { path, body, authorization, peer, invite ->
                            // Only private peers on the bound address's subnet are served.
                            require(MirrorRules.privateHost(peer) &&
                                MirrorRules.sameSubnet(host.address, InetAddress.getByName(peer), host.prefixLength))
                            protocol.request(path, body, authorization, peer, invite)
                        },
                        bindAddress = host.address,
                        notify = { _, _ -> })
                    // close can run while the server is being built, so this check stops an
                    // advertisement from appearing after shutdown.
                    if (closed) { stopListener(); return@runCatching }
                    val descriptor = listener!!.invitation()
                    advertisedSession = descriptor.getString("session")
                    advertisement = MirrorDiscovery(app, true).apply { advertise(descriptor) }
                    // bound is set last, so a failure before this point leaves it null and the
                    // next update tries again.
                    bound = host
                }.onFailure { stopListener() }
            }
        }
    }

    private fun stopListener() {
        // The session is cleared before the sockets close, so ownsSession turns false first.
        advertisedSession = null
        advertisement?.close()
        listener?.close()
        advertisement = null
        listener = null
        bound = null
    }

    override fun close() {
        if (closed) return
        closed = true
        promotePlayback = null
        playbackDescription = null
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        // Teardown is queued behind any pending update, and shutdown still lets queued tasks run,
        // so the last rebuild is always closed.
        worker.execute(::stopListener)
        worker.shutdown()
    }

    private data class Endpoint(val network: Network, val address: Inet4Address, val prefixLength: Int)
}
