/*
 * Holds at most one shared live buffering session, keyed by provider identity, variant id and
 * format. attach reuses or replaces the session and registers one listener per owner. Session
 * callbacks are posted to the main thread and fanned out to listeners as State snapshots. detach
 * and stopRecording lead to releaseIfUnused, which closes the session once no listener remains and
 * nothing is recording.
 */
package org.minerix.launcher

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID

internal object LiveDvr {
    /**
     * playlist stays null until the session reports ready.
     */
    data class State(
        val playlist: File?,
        val recording: SavedRecording?,
        val error: String?,
        val unsupported: Boolean,
        val name: String,
        val rejected: Boolean = false
    )

    private var sourceKey = ""
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by owner, so attaching again replaces that owner's listener; insertion order sets
     * delivery order.
     */
    private val listeners = linkedMapOf<Any, (State) -> Unit>()
    private val initializedStores = linkedSetOf<String>()

    @Volatile var session: LiveDvrSession? = null
        private set
    /**
     * list() runs only on the first call for each root path in the process.
     */
    @Synchronized fun store(context: Context) = RecordingStore(File(context.filesDir, "recordings")).also {
        if (initializedStores.add(it.root.absolutePath)) it.list()
    }
    fun state() = session?.let { State(it.playlist.takeIf { _ -> it.ready }, it.recording?.item, it.error, it.unsupported, it.name, it.rejected) }

    fun attach(context: Context, owner: Any, provider: Provider, variant: ChannelVariant, name: String, listener: (State) -> Unit): Boolean {
        val next = "${SeriesHistory.identity(provider)}|${variant.id}|${provider.format}"
        // While recording, a different source is refused so the recording keeps its session.
        if (session?.recording != null && sourceKey != next) return false
        // A session is rebuilt when none exists, the source changes or the current one has an
        // error; the old one is closed first.
        if (session == null || sourceKey != next || session?.error != null) {
            session?.close(); sourceKey = next
            // Each session gets its own random buffer directory.
            val root = File(File(context.cacheDir, "live-buffer"), UUID.randomUUID().toString())
            // lateinit lets the callback compare against the very session it belongs to.
            lateinit var created: LiveDvrSession
            created = LiveDvrSession(
                root,
                provider,
                variant,
                name,
                store(context),
                SettingsStore(context).liveBufferMb * 1024L * 1024L,
                SettingsStore(context).failoverSeconds
            ) {
                main.post {
                    // Callbacks from a session that has since been replaced are ignored.
                    if (session === created) {
                        publish()
                        RecordingService.current?.update()
                    }
                }
            }
            session = created
            created.start()
        }
        listeners[owner] = listener
        // Deliver the current state only if the owner is still attached when the post runs.
        main.post { listeners[owner]?.let { call -> state()?.let(call) } }
        return true
    }
    fun detach(owner: Any) { listeners.remove(owner); releaseIfUnused() }
    fun recordingId() = session?.recording?.item?.id
    fun sameSource(provider: Provider, id: String) = session?.let {
        SeriesHistory.identity(it.provider) == SeriesHistory.identity(provider) && it.variant.id == id
    } == true
    /**
     * Scheduling is allowed when idle or when the session shows the same source.
     */
    fun canSchedule(provider: Provider, id: String) = session == null || sameSource(provider, id)
    fun requestRecording(context: Context, minutes: Int) {
        // check throws IllegalStateException when the premium feature is not allowed.
        check(Membership.allows(context, PremiumFeature.RECORDING)) { "Premium is required to create a new recording." }
        val intent = Intent(context, RecordingService::class.java)
            .setAction("org.minerix.launcher.RECORD_START")
            .putExtra("minutes", minutes)
        // From API 26 a service started in the background must use startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
    }
    fun stopRecording() { session?.stopRecording(); RecordingService.current?.update(); publish(); releaseIfUnused() }
    fun releaseIfUnused() { if (listeners.isEmpty() && session?.recording == null) { val old = session; session = null; sourceKey = ""; old?.close() } }
    /**
     * Copies the listeners first, so a listener that detaches during delivery does not disturb the
     * iteration.
     */
    private fun publish() { state()?.let { next -> listeners.values.toList().forEach { it(next) } } }
}
