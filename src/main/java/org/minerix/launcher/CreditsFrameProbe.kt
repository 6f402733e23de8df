/*
 * Copies the surface into a 320x180 bitmap without running more often than the policy allows. The
 * pixels are analyzed on a worker thread and fed to the evidence tracker, and an accepted position
 * goes back through the main looper to detected. epoch makes in-flight results stale after reset
 * or close. busy, the counters and the policy change only in sample and in main-looper callbacks.
 */
package org.minerix.launcher

import android.graphics.Bitmap
import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView
import kotlin.math.max

class CreditsFrameProbe internal constructor(
    private val capture: CreditsFrameCapture,
    private val clock: () -> Long,
    private val detected: (Long) -> Unit,
) {
    /**
     * The default uses PlatformCreditsFrameCapture and a clock in elapsed-realtime milliseconds.
     */
    constructor(detected: (Long) -> Unit) :
        this(PlatformCreditsFrameCapture, { SystemClock.elapsedRealtime() }, detected)

    private val bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
    private val pixels = IntArray(320 * 180)
    private val analyzer = CreditsFrameAnalyzer()
    private val evidence = VisualCreditsEvidence()
    private val policy = CreditsCapturePolicy()
    private val thread = HandlerThread("MineRixCredits").apply { start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var closed = false
    /**
     * A callback whose captured sequence no longer matches is ignored.
     */
    @Volatile private var epoch = 0

    /**
     * Allows only one capture in flight. It is cleared in the main callback, or right away if
     * request throws.
     */
    private var busy = false
    private var frames = 0
    private var cpuNanos = 0L
    private var maxCpuNanos = 0L
    private var maxCaptureNanos = 0L

    val available: Boolean get() = policy.available

    fun stats() = Stats(frames, cpuNanos / 1_000_000.0, maxCpuNanos / 1_000_000.0, policy.failures, maxCaptureNanos / 1_000_000.0)

    fun reset() {
        // Posted to the worker so the clear runs in order with analysis, which uses evidence only
        // on that thread.
        epoch++
        worker.post { evidence.reset() }
    }

    fun sample(surface: SurfaceView?, position: Long) {
        val now = clock()
        if (closed || busy || !policy.ready(now)) return
        // A missing surface disables capture for good.
        if (surface == null) { policy.unsupported(); return }
        // An invalid surface skips this call without using up the throttle interval.
        if (!capture.valid(surface)) return
        policy.requested(now)
        busy = true
        val sequence = epoch
        val start = SystemClock.elapsedRealtimeNanos()
        try {
            capture.request(surface, bitmap, { result ->
                var elapsed = 0L
                var failed = false
                var accepted: Long? = null
                // Only a successful copy for the current epoch is analyzed; a failed copy clears
                // the collected evidence.
                if (!closed && sequence == epoch && result == PixelCopy.SUCCESS) {
                    val before = Debug.threadCpuTimeNanos()
                    try {
                        bitmap.getPixels(pixels, 0, 320, 0, 0, 320, 180)
                        accepted = evidence.sample(analyzer.analyze(pixels), position)
                    } catch (_: OutOfMemoryError) {
                        failed = true
                    } catch (_: RuntimeException) {
                        failed = true
                    }
                    // Measures worker-thread CPU time for reading pixels and analyzing them.
                    elapsed = Debug.threadCpuTimeNanos() - before
                } else if (result != PixelCopy.SUCCESS) {
                    evidence.reset()
                }
                val captureElapsed = SystemClock.elapsedRealtimeNanos() - start
                main.post {
                    busy = false
                    if (closed || sequence != epoch) return@post
                    // An exception during analysis disables capture.
                    if (failed) policy.unsupported()
                    if (result != PixelCopy.SUCCESS) {
                        // ERROR_DESTINATION_INVALID counts as non-recoverable and disables
                        // capture. Other errors count toward the back-off.
                        policy.failure(clock(), result != PixelCopy.ERROR_DESTINATION_INVALID)
                    } else {
                        frames++
                        cpuNanos += elapsed
                        maxCpuNanos = max(maxCpuNanos, elapsed)
                        maxCaptureNanos = max(maxCaptureNanos, captureElapsed)
                        policy.success(elapsed, captureElapsed)
                    }
                    // Checked after this frame's policy update, so a third slow frame in a row
                    // also suppresses its own detection.
                    if (available) accepted?.let(detected)
                }
            }, worker)
        } catch (_: IllegalArgumentException) {
            // Treated as a recoverable failure, and evidence is cleared on the worker.
            busy = false
            policy.failure(now, true)
            worker.post { evidence.reset() }
        } catch (_: RuntimeException) {
            // Any other runtime error disables capture.
            busy = false
            policy.unsupported()
        }
    }

    fun close() {
        closed = true
        epoch++
        main.removeCallbacksAndMessages(null)
        thread.quitSafely()
    }

    data class Stats(
        val frames: Int,
        val cpuMs: Double,
        val maxCpuMs: Double,
        val failures: Int,
        val maxCaptureMs: Double,
    )
}
