/*
 * Tests Watch Together by running a TV and a phone in one JVM. The TV starts MirrorHostActivity
 * with a playback intent and shows an invitation as a QR code in a dialog. scan() decodes that
 * code into a link, and openLink() starts whichever activity resolves it. pair() then walks the
 * approval: the phone shows a six-digit code, and the TV's dialog must show the same code before
 * the viewer allows it. The TV's session is read through MirrorSession.active via host, so scan()
 * and host only work after a share and after the invitation dialog is up.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.media3.common.Player
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import org.minerix.standin.LanNsd

/**
 * Watch Together between a TV and a phone: both run in this JVM, the TV's server on a private LAN
 * address of the network namespace the run makes (.ci/mirror-ns, README).
 */
@Config(shadows = [LanNsd::class])
class WatchTogetherTest : AppTest() {
    @After
    fun endSharing() {
        // Runs after every test, even one that fails, so a session started by one test does not
        // outlive it.
        MirrorSession.active?.close()
    }

    private fun dialogViews() = views(dialog().window!!.decorView)


    /** Reads the QR code the dialog shows, as the phone's camera would. */
    private fun scan(): String {
        // Takes the first ImageView in the dialog and casts its drawable to BitmapDrawable; any
        // other drawable fails the cast.
        val bitmap = (dialogViews().filterIsInstance<ImageView>().first().drawable as BitmapDrawable).bitmap
        // getPixels fills packed ARGB ints row by row with a stride of the width, which is the
        // layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The code is drawn whole and square, as a pure barcode: reading it so is exact, where the
        // camera-style finder misreads some invitations.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** The TV shares a title: MirrorHostActivity with the intent playback is started with. */
    private fun share(intent: (Provider) -> Intent): Activity {
        // The provider from connect() is handed to the caller's intent builder, so the intent can
        // draw on that provider's catalogue, as the series test does.
        val provider = connect()
        // setClass points the playback intent at MirrorHostActivity and keeps its extras.
        return launch(MirrorHostActivity::class.java, intent(provider).setClass(app, MirrorHostActivity::class.java))
    }

    private fun shareFilm() = share { PlaybackActivity.catalogIntent(app, CatalogItem("201", "The Silent Harbor (2019)", "movie")) }

    /**
     * Reads the session again on each access; it throws IllegalStateException with this message
     * while nothing is shared.
     */
    private val host get() = checkNotNull(MirrorSession.active) { "The TV shares nothing" }

    /** The phone opens the link it read from the TV's QR code, as the system hands it on. */
    private fun openLink(link: String): Activity {
        // CATEGORY_BROWSABLE asks only for activities that accept links opened from outside the
        // app, as a camera or browser passes them on.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves through the app's manifest; if no activity accepts the link's scheme and host,
        // the check fails with this message.
        val target = checkNotNull(app.packageManager.resolveActivity(view, 0)) { "No screen opens the TV's link" }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(target.activityInfo.name) as Class<Activity>, view.setClassName(app, target.activityInfo.name))
    }

    /** Joins from the TV's invitation: the phone shows a code, the TV asks, the viewer allows it. */
    private fun pair(phone: Activity) {
        click(phone, "Join This TV")
        waitUntil("the code") { shows(phone, "Compare this code") }
        // Takes the first run of six digits among all the phone's visible texts; the !! fails the
        // test if there is none.
        val code = Regex("[0-9]{6}").find(texts(phone).joinToString())!!.value
        waitUntil("the TV's question") { dialogTexts().any { it.startsWith("Remember") } }
        // The TV's question must carry the same digits, so both screens show one code to compare.
        assertTrue(dialogTexts().any { code in it })
        press("Allow & Remember")
        waitUntil("the shared player") { shows(phone, "Watching with TV") }
    }

    private fun key(activity: Activity, code: Int) {
        // Sends a full press, down then up, and then idles so the work the keys queue can run.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    @Test
    fun tvSharesWhatItPlaysAndShowsItsInvitation() {
        shareFilm()
        waitUntil("the invitation") { dialogTexts().contains("Connect your phone") }
        val link = Uri.parse(scan())
        // Compares only the scheme, host and path; the invitation itself is carried in the
        // fragment, which the next line parses.
        assertEquals("https://tv-share.example/join", "${link.scheme}://${link.host}${link.path}")
        val invitation = MirrorRules.invitation(link.fragment!!)
        // Compared as JSON text: the invitation decoded from the code must equal the one the TV's
        // server hands out.
        assertEquals(host.server.invitation().toString(), invitation.toString())
        waitUntil("shared playback") { host.player?.isPlaying == true }
        assertEquals("The Silent Harbor (2019)", host.message)
    }

    @Test
    fun phoneJoinsFromTheInvitationAndControlsTheTv() {
        share { provider ->
            val episodes = XtreamClient(provider).seriesDetails(SeriesSummary("301", "Northern Lights")).episodes
            // The first episode of series "301"; the phone shows it as "Arrival" and, after Next
            // Episode, as "Storm".
            PlaybackActivity.episodeIntent(app, episodes[0])
        }
        waitUntil("the invitation") { dialogTexts().contains("Connect your phone") }
        val phone = openLink(scan())
        pair(phone)
        assertTrue(shows(phone, "Arrival · Watching with TV"))
        key(phone, KeyEvent.KEYCODE_MEDIA_PAUSE)
        waitUntil("the TV to pause") { host.player?.playWhenReady == false }
        waitUntil("the phone to show it") { shows(phone, "Paused on both screens") }
        key(phone, KeyEvent.KEYCODE_MEDIA_PLAY)
        waitUntil("the TV to play") { host.player?.playWhenReady == true }
        key(phone, KeyEvent.KEYCODE_DPAD_CENTER)
        click(phone, "Fast forward")
        // Fast forward must move the TV's player to at least 15 000 ms.
        waitUntil("the TV to seek") { host.player!!.currentPosition >= 15_000 }
        waitUntil("the next episode") { shows(phone, "Next Episode") }
        click(phone, "Next Episode")
        waitUntil("the TV to play the next episode") { host.message == "Storm" }
        waitUntil("the phone to follow") { shows(phone, "Storm · Watching with TV") }
    }

    @Test
    fun savedPhoneReconnectsWithoutANewCode() {
        shareFilm()
        waitUntil("the invitation") { dialogTexts().contains("Connect your phone") }
        val link = scan()
        val home = launch(MobileActivity::class.java)
        click(home, "Pairing options")
        answer("Join with a pairing link")
        answer("Join", link)
        val first = next(home)
        pair(first)
        click(first, "Disconnect")
        waitUntil("the TV to let the phone go") { !host.server.gate.connected() }
        // Keeps the latest dialog so far; if the TV asked again, a newer dialog would replace it,
        // and the identity check below would fail.
        val asked = ShadowDialog.getLatestDialog()
        click(home, "Connect to My TV")
        val again = next(home)
        waitUntil("the shared player") { shows(again, "Watching with TV") }
        assertTrue("The TV asked again", ShadowDialog.getLatestDialog() === asked)
        assertTrue(host.server.gate.connected())
    }

    @Test
    fun phoneBrowsesTheTvsCatalogue() {
        shareFilm()
        waitUntil("the invitation") { dialogTexts().contains("Connect your phone") }
        val phone = openLink(scan())
        pair(phone)
        key(phone, KeyEvent.KEYCODE_DPAD_CENTER)
        click(phone, "Browse")
        waitUntil("the TV's answer") { dialogTexts().none { it == "Loading…" } }
        assertTrue(dialogTexts().toString(), "Browse Live TV, Movies & Shows" in dialogTexts())
        assertTrue(dialogTexts().toString(), dialogTexts().none { "unavailable" in it })
    }

    @Test
    fun tvThatDeniesKeepsThePhoneOut() {
        shareFilm()
        waitUntil("the invitation") { dialogTexts().contains("Connect your phone") }
        val phone = openLink(scan())
        click(phone, "Join This TV")
        waitUntil("the TV's question") { dialogTexts().any { it.startsWith("Remember") } }
        press("Deny")
        waitUntil("the refusal") { shows(phone, "The TV did not approve this connection") }
        // Denial must leave the gate closed and store no "tv" entry in MirrorTrust, so nothing
        // about the phone is remembered.
        assertTrue(!host.server.gate.connected() && MirrorTrust(app).load().optJSONObject("tv") == null)
    }

    @Test
    fun tvAnswersOnlyItsApprovedPhone() {
        shareFilm()
        val invitation = host.server.invitation()
        // A request sent without pairing first must fail with IllegalStateException.
        val stranger = runCatching { MirrorConnection(invitation).request("/state") }
        assertTrue(stranger.exceptionOrNull() is IllegalStateException)
        // The invitation with a pin that differs from the server's must fail in the TLS handshake
        // with SSLException.
        val impostor = runCatching { MirrorConnection(JSONObject(invitation.toString()).put("pin", "0".repeat(64))).request("/pair/start", JSONObject()) }
        assertTrue(impostor.exceptionOrNull() is javax.net.ssl.SSLException)
    }

    @Test
    fun linksNotFromTheTvAreRefused() {
        shareFilm()
        val invitation = host.server.invitation()
        // The TV's own invitation re-encoded with a public host name; the link screen must reject
        // it.
        val public = CloudCrypto.b64(JSONObject(invitation.toString()).put("host", "tv.example").toString().toByteArray())
        val phone = openLink("minerix://mirror#$public")
        assertTrue(shows(phone, "This TV link is invalid"))
        val home = launch(MobileActivity::class.java)
        click(home, "Pairing options")
        answer("Join with a pairing link")
        // A genuine invitation under another site's link is refused with a toast, and no activity
        // starts.
        answer("Join", "https://elsewhere.example/join#" + CloudCrypto.b64(invitation.toString().toByteArray()))
        assertEquals("Use the pairing link from your own TV.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(home).nextStartedActivity == null)
    }

    @Test
    fun tvBringsItsScreenBackWhenAPhoneAsks() {
        connect()
        // Builds the screen through a controller, so the test can drive its pause, stop, new
        // intent and resume by hand.
        val screen = Robolectric.buildActivity(MirrorHostActivity::class.java, PlaybackActivity.catalogIntent(app,
            CatalogItem("201", "The Silent Harbor (2019)", "movie")).setClass(app, MirrorHostActivity::class.java)).setup()
        waitUntil("the invitation") { dialogTexts().contains("Connect your phone") }
        val link = scan()
        // The viewer goes to the TV's home screen; sharing goes on behind it.
        launch(MainActivity::class.java)
        screen.pause().stop()
        // Drains every activity started so far, so the wait below sees only the one the TV starts
        // when the phone asks.
        while (shadowOf(app).nextStartedActivity != null) continue
        val phone = openLink(link)
        click(phone, "Join This TV")
        // Peeks without taking, so the next line can still take the intent and deliver it.
        waitUntil("the TV to bring sharing back") { shadowOf(app).peekNextStartedActivity()?.component?.className == MirrorHostActivity::class.java.name }
        // singleTask: the system hands the intent to the screen there is and brings it to the front.
        screen.newIntent(shadowOf(app).nextStartedActivity).restart().resume()
        waitUntil("the TV's question") { dialogTexts().any { it.startsWith("Remember") } }
        press("Allow & Remember")
        waitUntil("the shared player") { shows(phone, "Watching with TV") }
    }
}
