/*
 * Builds a TV-style screen that lists scheduled programme plans and saved recordings, with dialogs
 * to play, stop, delete, cancel or dismiss them and to change live-buffer and storage settings.
 * render builds the view tree once and calls load, which refills the schedule section and the
 * recording list. Every store read or write runs on the single worker thread, and its result
 * returns through the main-thread handler before any view is touched. Actions that change data end
 * by calling load again. onDestroy bumps generation, drops queued posts and stops the worker, so
 * late results are not applied.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

class RecordingsActivity : Activity() {
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var scheduleRows: LinearLayout
    private lateinit var rows: LinearLayout
    /**
     * One thread means background tasks run one at a time in submission order, so schedule reads,
     * recording reads and deletes never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Blocks a second recording read while one is in flight; only the main thread clears it, when
     * the matching result arrives.
     */
    private var loading = false
    /**
     * Raised on each recording load and in onDestroy; a posted result is applied only if its
     * captured token still equals this value.
     */
    private var generation = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        render()
    }

    private fun render() {
        val root = FrameLayout(this).apply {
            // The background is added first so it stays beneath the scrolling body; -1 in both
            // dimensions fills the parent.
            addView(CinemaBackground(this@RecordingsActivity), FrameLayout.LayoutParams(-1, -1))
        }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 18, 32, 18) }
        root.addView(ScrollView(this).apply { addView(body) })
        setContentView(root)
        body.addView(TvChrome(this, "Recordings"), LinearLayout.LayoutParams(-1, TvUi.dp(this, 55)))
        body.addView(TvUi.label(this, "Your recordings", 28f))
        // also keeps a reference to the label after adding it, so load can rewrite the summary in
        // place.
        status = TvUi.label(this, "Loading recordings…", 17f).also(body::addView)
        val settings = TvUi.button(this, "Recording & live pause settings") { showSettings() }
        body.addView(settings)
        body.addView(TvUi.button(this, "Refresh") { CloudSync.refresh(this); load() })
        // scheduleRows is added before rows, so plans appear above recordings, and each section is
        // cleared and refilled independently.
        scheduleRows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(scheduleRows)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(rows)
        // Focus starts on the settings button so remote navigation begins near the top, then the
        // first load fills both sections.
        settings.requestFocus(); load()
        // A true "settings" extra opens the settings dialog over the list as soon as the screen is
        // built.
        if (intent.getBooleanExtra("settings", false)) showSettings()
    }

    private fun load() {
        // Schedules reload on every call, even while a recording read is still pending, because
        // loadSchedules has no loading guard.
        loadSchedules()
        if (loading) return
        // Results from an older load, or arriving after onDestroy, are ignored via the generation token.
        loading = true; val token = ++generation
        val app = applicationContext
        // The active recording id is read on the main thread before the task, and the store uses
        // it when listing.
        val active = LiveDvr.recordingId()
        worker.execute {
            // runCatching turns any store exception into a failure result, which the handler
            // reports as a status message.
            val result = runCatching { val store = LiveDvr.store(app); store.list(active, false) to store.usedBytes() }
            handler.post {
                if (isDestroyed || token != generation) return@post
                loading = false
                // Sizes use truncating integer division: 5,500,000 bytes / 1024 / 1024 gives 5 MB.
                // The quota is read fresh from SettingsStore, so it reflects changes made in the
                // settings dialog.
                result.onSuccess { (items, used) ->
                    status.text = "${items.size} recordings • ${used / 1024 / 1024} MB used • " +
                        "${SettingsStore(this).recordingQuotaMb} MB limit\nPrivate internal storage. A recording continues when you leave its player."
                    // Clearing first stops repeated loads from duplicating rows.
                    rows.removeAllViews()
                    if (items.isEmpty()) rows.addView(TvUi.label(this, "Nothing recorded yet. Open Live TV, press MENU and choose Record this channel.", 20f))
                    items.forEach { item ->
                        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(item.started))
                        // The recording marker calls LiveDvr.recordingId() again at draw time.
                        // Minutes truncate, so 150 seconds shows as 2 min.
                        rows.addView(TvUi.button(
                            this,
                            (if (item.id == LiveDvr.recordingId()) "● RECORDING • " else "") + item.name +
                                "\n$date • ${(item.seconds / 60).toInt()} min • ${item.bytes / 1024 / 1024} MB • ${item.status}"
                        ) { details(item) },
                            LinearLayout.LayoutParams(-1, -2).apply { topMargin = TvUi.dp(this@RecordingsActivity, 8) })
                    }
                }.onFailure { status.text = "Could not read recordings. Check device storage and Refresh." }
            }
        }
    }

    /**
     * Owner and profile are read on the main thread and only matching plans are kept, newest start
     * first. Any failure gives an empty list, which shows the scheduling hint rather than an
     * error.
     */
    private fun loadSchedules() {
        val owner = ProfileStore.owner(this)
        val profile = ProfileStore.activeId(this)
        worker.execute {
            val plans = runCatching {
                RecordingPlans(this).all()
                    .filter { it.owner == owner && it.profile == profile }
                    .sortedByDescending { it.start }
            }.getOrDefault(emptyList())
            handler.post {
                // Only destruction is checked here; schedule results carry no generation token.
                if (isDestroyed) return@post
                scheduleRows.removeAllViews()
                // The heading is re-added each time because the whole section was just cleared.
                scheduleRows.addView(TvUi.label(this, "Scheduled programmes", 22f))
                if (plans.isEmpty()) {
                    scheduleRows.addView(TvUi.label(this, "Select a future programme in the TV Guide to schedule a recording.", 16f))
                }
                plans.forEach { plan ->
                    scheduleRows.addView(TvUi.button(
                        this,
                        "${plan.title} · ${plan.state}\n${DateFormat.getDateTimeInstance().format(Date(plan.start))}"
                    ) {
                        // In these states the plan can still be cancelled; any other state gets a
                        // dismiss action instead.
                        val pending = plan.state in listOf("scheduled", "starting", "recording")
                        val dialog = AlertDialog.Builder(this)
                            .setTitle(plan.title)
                            .setMessage(
                                "${plan.state}\n${plan.message}\n" +
                                    "Padding: ${plan.before} min before / ${plan.after} min after. " +
                                    "This device must remain powered and online."
                            )
                            .setNegativeButton("Close", null)
                        if (pending) dialog.setPositiveButton("Cancel recording") { _, _ ->
                            worker.execute {
                                // The cancel runs on the worker, then load is posted back to the
                                // main thread so the new plan state appears.
                                RecordingAlarms.cancel(this, plan.id)
                                handler.post { load() }
                            }
                        } else if (plan.state !in listOf("starting", "recording")) {
                            dialog.setPositiveButton("Dismiss schedule") { _, _ ->
                                worker.execute { RecordingPlans(this).remove(plan.id); handler.post { load() } }
                            }
                        }
                        dialog.show()
                    })
                }
            }
        }
    }

    private fun details(item: SavedRecording) {
        val active = LiveDvr.recordingId() == item.id
        // Option order matters: index 0 resumes, 1 starts over, and 2 either stops or deletes,
        // depending on whether the item is the active recording.
        val options = mutableListOf("Play / Resume", "Play from start")
        options += if (active) "Stop recording" else "Delete recording"
        val dialog = AlertDialog.Builder(this).setTitle(item.name).setItems(options.toTypedArray()) { _, choice ->
            when (choice) {
                // Zero seconds means no finished segment yet, so playback is refused with a hint.
                0, 1 -> if (item.seconds <= 0.0) {
                    Toast.makeText(this, "Wait for the first recording segment to finish, then Refresh.", Toast.LENGTH_LONG).show()
                } else {
                    // The resume point comes from the "recording-progress" preferences keyed by
                    // recording id and defaults to 0; "Play from start" forces 0.
                    val resume = if (choice == 1) 0L else getSharedPreferences("recording-progress", MODE_PRIVATE).getLong(item.id, 0L)
                    startActivity(Intent(this, PlaybackActivity::class.java)
                        .putExtra("kind", "recording").putExtra("recording_id", item.id)
                        .putExtra("name", item.name).putExtra("resume_position", resume))
                }
                else -> if (active) { LiveDvr.stopRecording(); load() } else AlertDialog.Builder(this)
                    .setTitle("Delete this recording?")
                    .setMessage("${item.name}\nThis removes its saved video from this device.")
                    .setPositiveButton("Delete") { _, _ ->
                        worker.execute {
                            // The store delete and the progress cleanup share one runCatching, so
                            // a throw from either makes ok false. commit writes synchronously on
                            // the worker.
                            val ok = runCatching {
                                LiveDvr.store(applicationContext).delete(item.id, LiveDvr.recordingId())
                                getSharedPreferences("recording-progress", MODE_PRIVATE).edit().remove(item.id).commit()
                            }.isSuccess
                            handler.post {
                                if (isDestroyed) return@post
                                if (!ok) Toast.makeText(this, "Could not delete this recording. Stop it first if it is active.", Toast.LENGTH_LONG).show()
                                // The list reloads even after a failed delete, so it matches what
                                // is actually on disk.
                                load()
                            }
                        }
                    }.setNegativeButton("Cancel", null).show()
            }
        }.setNegativeButton("Close", null).show()
        // Focus and the first row are set so a remote can act on the list at once.
        dialog.listView.requestFocus(); dialog.listView.setSelection(0)
    }

    private fun showSettings() {
        val settings = SettingsStore(this)
        val items = arrayOf(
            "Live pause / rewind: ${if (settings.liveBuffer) "On" else "Off"}",
            "Live history buffer: ${settings.liveBufferMb} MB (up to 10 minutes)",
            "Recording storage limit: ${settings.recordingQuotaMb} MB"
        )
        // Each change reopens this dialog so the labels show the new values; Done reloads so the
        // status line picks up a new quota.
        val dialog = AlertDialog.Builder(this).setTitle("Live TV & recordings").setItems(items) { _, index ->
            when (index) {
                0 -> { settings.liveBuffer = !settings.liveBuffer; showSettings() }
                1 -> choose("Live history buffer", listOf(32, 64, 128), settings.liveBufferMb) { settings.liveBufferMb = it }
                2 -> choose("Recording storage limit", listOf(256, 512, 1024, 2048), settings.recordingQuotaMb) { settings.recordingQuotaMb = it }
            }
        }.setMessage(null).setNegativeButton("Done") { _, _ -> load() }.show()
        dialog.listView.requestFocus(); dialog.listView.setSelection(0)
    }
    /**
     * indexOf gives -1 when the saved value is not offered, so no item is checked; saving 64 from
     * [32, 64, 128] checks index 1.
     */
    private fun choose(title: String, values: List<Int>, selected: Int, save: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(values.map { "$it MB" }.toTypedArray(), values.indexOf(selected)) { dialog, which ->
                save(values[which]); dialog.dismiss(); showSettings()
            }.setNegativeButton("Cancel", null).show()
    }

    /**
     * onResume also runs right after onCreate. That second load returns early for recordings while
     * the first is pending, but it still reloads schedules.
     */
    override fun onResume() { super.onResume(); if (::rows.isInitialized) load() }

    override fun onDestroy() {
        // Raising generation before clearing posts makes any result that is still pending fail its
        // token check.
        generation++
        handler.removeCallbacksAndMessages(null)
        // shutdownNow stops the worker from taking queued tasks and interrupts the running one.
        worker.shutdownNow()
        super.onDestroy()
    }
}
