package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Service
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import com.sun.net.httpserver.HttpHandler
import org.json.JSONObject
import org.minerix.standin.AndroidKeyStoreStandIn
import org.minerix.standin.CloudService
import org.minerix.standin.ProviderServer
import org.minerix.standin.ServiceHost
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Shared set-up for the tests: the device stand-ins, the provider stand-in, and helpers that drive the
 * screens the way a user does (texts, clicks, typing), letting the app's own threads run in between.
 * TV form unless a test class sets [television] to false.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
abstract class AppTest {
    open val television = true
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    private var providerServer: ProviderServer? = null
    private var serviceHost: ServiceHost? = null
    private val launched = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun device() {
        AndroidKeyStoreStandIn.install()
        RuntimeEnvironment.setQualifiers(if (television) "+television" else "+normal")
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(
            if (television) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL)
    }

    /**
     * CloudSync and Membership are objects that outlive a test, while each test starts the clock again:
     * forget the previous test's sync pass times, sync state and membership refresh time.
     */
    @Before
    fun freshCloudState() {
        listOf("lastNetwork", "nextNetwork").forEach { CloudSync::class.java.getDeclaredField(it).apply { isAccessible = true }.setLong(null, 0) }
        CloudSync::class.java.getDeclaredField("state").apply { isAccessible = true }.set(null, CloudSync.ViewState())
        Membership::class.java.getDeclaredField("refreshed").apply { isAccessible = true }.setLong(null, 0)
    }

    @After
    fun stopServers() {
        // Activities still open end as the system would end them, so their players and buffers let go.
        launched.asReversed().forEach { runCatching { if (!it.get().isDestroyed) it.pause().stop().destroy() } }
        providerServer?.stop()
        serviceHost?.stop()
    }

    /** Starts the HTTPS service stand-ins this test needs, each under its host name (once a test). */
    fun services(vararg services: Pair<String, HttpHandler>) {
        check(serviceHost == null) { "Start all service stand-ins in one call" }
        serviceHost = ServiceHost.start(*services)
    }

    /** The account stand-in with the Premium plan: paid by test code only. */
    open class PaidCloud : CloudService() {
        override fun status(account: JSONObject): JSONObject = super.status(account).put("premium", true).put("plan", "Premium")
    }

    /** Signs in to the account stand-in (Free, or Premium with [paid]) as AccountActivity does. */
    fun signIn(paid: Boolean = false, cloud: CloudService = if (paid) PaidCloud() else CloudService(), vararg more: Pair<String, HttpHandler>) {
        services("cloud-service.example" to cloud, *more)
        Membership.signIn(app, "viewer@example.com", "viewer-pass".toCharArray())
    }

    /** The provider stand-in (stubs/servers/provider), started once per test. */
    fun providerServer(): ProviderServer = providerServer ?: ProviderServer.start().also { providerServer = it }

    /** An account of the provider stand-in, with HTTP allowed as the user would tick it. */
    fun provider(user: String = "alpha", password: String = "$user-pass", format: String = "ts") =
        Provider(providerServer().address, user, password, true, format)

    /** Logs in and saves the provider as TvActivity does after a successful check. */
    fun connect(user: String = "alpha"): Provider {
        val checked = XtreamClient(provider(user)).authenticate()
        CredentialStore(app).save(checked, true)
        ProviderHealth.connected(app, checked)
        return checked
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).also { launched += it }.setup().get().also { idle() }

    /** Lets background threads work and runs what they post to the main thread. */
    fun idle(ms: Long = 300) {
        val until = System.currentTimeMillis() + ms
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        } while (System.currentTimeMillis() < until)
    }

    fun waitUntil(what: String, ms: Long = 15_000, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "Timed out waiting for $what" }
            idle(100)
        }
    }

    fun views(activity: Activity): List<View> = views(activity.window.decorView)

    fun views(root: View): List<View> {
        val out = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun texts(activity: Activity): List<String> =
        views(activity).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun shows(activity: Activity, text: String) = texts(activity).any { text in it }

    /** The visible view whose text is [text] (or contains it), or whose content description is. */
    fun find(activity: Activity, text: String): View =
        views(activity).firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
            ?: views(activity).firstOrNull { (it as? TextView)?.text?.contains(text) == true }
            ?: error("No view shows \"$text\" in ${activity.javaClass.simpleName}: ${texts(activity)}")

    /** Clicks the view showing [text], or the nearest clickable parent. */
    fun click(activity: Activity, text: String) {
        var view: View? = find(activity, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        checkNotNull(view) { "\"$text\" is not clickable" }.performClick()
        idle()
    }

    /** Types into the [index]-th visible text field. */
    fun type(activity: Activity, index: Int, text: String) {
        views(activity).filterIsInstance<EditText>()[index].setText(text)
    }

    /** Picks the item showing [text] in the last dialog's list. */
    fun choose(text: String) {
        val items = shadowOf(dialog()).items.map { it.toString() }
        shadowOf(dialog()).clickOnItem(items.indexOfFirst { text in it }.also { check(it >= 0) { "No item \"$text\" in $items" } })
        idle()
    }

    /** Launches the activity that [activity] started last, as the system would. */
    fun next(activity: Activity): Activity {
        val intent = checkNotNull(shadowOf(activity).nextStartedActivity) { "${activity.javaClass.simpleName} started nothing" }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The dialog shown last, while it is showing. */
    fun dialog(): AlertDialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } ?: error("No dialog is showing")

    /** The title of the dialog showing, or null. */
    fun dialogTitle(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { shadowOf(it).title?.toString() }

    /** In the dialog shown last: types [fields] into its text fields, then clicks the list item or button showing [text]. */
    fun answer(text: String, vararg fields: String) {
        val dialog = dialog()
        fields.forEachIndexed { i, value -> views(dialog.window!!.decorView).filterIsInstance<EditText>()[i].setText(value) }
        val items = dialog.listView?.adapter
        val item = (0 until (items?.count ?: 0)).firstOrNull { text in items!!.getItem(it).toString() }
        if (item != null) shadowOf(dialog).clickOnItem(item)
        else listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE).mapNotNull(dialog::getButton)
            .firstOrNull { it.text.toString() == text }?.performClick() ?: error("The dialog offers no \"$text\"")
        idle()
    }

    /** Clicks (or long-clicks) the row showing [text] in a list of [activity], or of the dialog shown last. */
    fun item(text: String, activity: Activity? = null, long: Boolean = false) {
        val lists = if (activity == null) listOf(dialog().listView) else views(activity).filterIsInstance<ListView>()
        for (list in lists) for (i in 0 until (list.adapter?.count ?: 0)) {
            val row = list.getChildAt(i - list.firstVisiblePosition) ?: list.adapter.getView(i, null, list)
            if (text !in ((row as? TextView)?.text ?: row.contentDescription ?: "").toString()) continue
            if (long) list.onItemLongClickListener.onItemLongClick(list, row, i, list.adapter.getItemId(i))
            else list.performItemClick(row, i, list.adapter.getItemId(i))
            return idle()
        }
        error("No list row shows \"$text\"")
    }

    /** Presses the button showing [text] in the dialog shown last. */
    fun press(text: String) {
        val d = dialog()
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE).map(d::getButton)
            .firstOrNull { it?.text?.toString() == text }?.performClick() ?: error("The dialog has no \"$text\" button")
        idle()
    }

    /** The texts of the dialog shown last (a sidebar, menu or picker), empty when none is showing. */
    fun dialogTexts(): List<String> {
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: return emptyList()
        return views(root).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    }

    /** Clicks the row titled [title] in the settings panel (a plain dialog). */
    fun setting(title: String) {
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { it.contentDescription == title }.performClick()
        idle()
    }

    /** Picks the [index]-th item in the last dialog's list. */
    fun choose(index: Int) {
        shadowOf(dialog()).clickOnItem(index)
        idle()
    }

    /** The player of the screen's player view, if it has one. */
    fun player(activity: Activity): Player? = views(activity).filterIsInstance<PlayerView>().firstOrNull()?.player

    /** Opens the playback options (MENU) and picks [choice]. */
    fun options(activity: Activity, choice: String) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        item(choice)
    }

    /** The subtitle language, a setting that backups and cloud sync carry. */
    fun language() = app.getSharedPreferences("subtitle_options", Context.MODE_PRIVATE).getString("language", "en")

    fun language(value: String) = app.getSharedPreferences("subtitle_options", Context.MODE_PRIVATE).edit().putString("language", value).commit()

    /** Creates and starts the service the app started last, as the system would. */
    fun service(): Service {
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "No service was started" }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1).get().also { idle() }
    }
}
