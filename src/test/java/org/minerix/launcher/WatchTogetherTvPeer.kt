package org.minerix.launcher

import android.app.Activity
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.io.File
import java.net.NetworkInterface
import org.junit.Test
import org.minerix.standin.LanNsd
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The other device of a Watch Together test, not a test itself (Surefire's patterns skip it): a TV in a
 * JVM of its own, started by WatchTogetherPresenceTest, signed into the same account at that test's
 * account stand-in. It plays a film as a viewer starts it (with peer.share, it shares the film in Watch
 * Together instead) and keeps its app running, writing "peer: ..." lines, until the file named by
 * peer.stop appears.
 */
@Config(shadows = [LanNsd::class])
class WatchTogetherTvPeer : AppTest() {
    @Test
    fun play() {
        // The TV's home network: Wi-Fi with this device's private address.
        val address = LanNsd.address()
        val prefix = NetworkInterface.getByInetAddress(address).interfaceAddresses.first { it.address == address }.networkPrefixLength.toInt()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address, prefix)) })
        Membership.signIn(app, "viewer@example.com", "viewer-pass".toCharArray())
        connect()
        val film = PlaybackActivity.catalogIntent(app, CatalogItem("201", "The Silent Harbor (2019)", "movie"))
        val share = System.getProperty("peer.share") != null
        var screen: Activity = if (share) launch(MirrorHostActivity::class.java, film.setClass(app, MirrorHostActivity::class.java))
            else launch(PlaybackActivity::class.java, film)
        val said = HashSet<String>()
        fun say(line: String) { if (said.add(line)) println("peer: $line") }
        val stop = File(System.getProperty("peer.stop"))
        val until = System.currentTimeMillis() + 180_000
        while (!stop.exists() && System.currentTimeMillis() < until) {
            idle(200)
            // Found on the home network: the shared session, or the playback presence.
            if (LanNsd.folder.walk().any { it.isFile && it.path.contains(if (share) "_minerix" else "_ks-presence") }) say("ready")
            // The system shows the screen the app starts.
            if (screen.isFinishing && shadowOf(screen).peekNextStartedActivity() != null) screen = next(screen)
            val shared = MirrorSession.active
            if (screen is MirrorHostActivity && shared?.player?.isPlaying == true && shared.server.gate.connected()) say("sharing ${shared.message}")
        }
        MirrorSession.active?.close()
    }
}
