/*
 * Collects named counters and timings behind one enabled switch, all under the object's lock, and
 * renders them as JSON. event and observe add counts, sample and measure add durations, and json
 * reports per-name statistics in first-recorded order.
 */
package org.minerix.launcher

import android.os.Looper
import android.os.SystemClock
import org.json.JSONException
import org.json.JSONObject

object CataloguePerf {
    /**
     * When false, every recorder leaves state untouched and measure just runs the work.
     */
    @Volatile var enabled = false
    private val values = linkedMapOf<String, Samples>()
    private val observed = linkedMapOf<String, Any>()

    fun event(name: String, n: Long = 1) = synchronized(this) {
        if (enabled) values.getOrPut(name) { Samples() }.count += n
    }
    fun reset() = synchronized(this) { values.clear(); observed.clear() }
    fun observe(name: String, value: Any) = synchronized(this) {
        if (!enabled) return@synchronized
        // A first observation counts as changed because the lookup yields null; the nested event
        // call reenters the same monitor.
        event("$name${if (observed[name] == value) ".unchanged" else ".changed"}")
        observed[name] = value
    }
    fun sample(name: String, nanos: Long) = synchronized(this) {
        if (!enabled) return@synchronized
        values.getOrPut(name) { Samples() }.apply {
            count++
            total += nanos
            max = maxOf(max, nanos)
            // Only the first 1024 durations feed the percentile; later ones still update count,
            // total and max.
            if (times.size < 1024) times += nanos
        }
    }

    fun <T> measure(name: String, work: () -> T): T {
        if (!enabled) return work()
        val wall = System.nanoTime()
        val cpu = SystemClock.currentThreadTimeMillis()
        val main = Looper.myLooper() == Looper.getMainLooper()
        // The finally block records the call even when work throws.
        try { return work() } finally {
            val wallNanos = System.nanoTime() - wall
            synchronized(this) {
                values.getOrPut(name) { Samples() }.apply {
                    count++
                    total += wallNanos
                    // CPU time is in milliseconds, so json reports it unconverted.
                    this.cpu += SystemClock.currentThreadTimeMillis() - cpu
                    if (main) this.main++
                    max = maxOf(max, wallNanos)
                    if (times.size < 1024) times += wallNanos
                }
            }
        }
    }

    @Throws(JSONException::class)
    fun json(): JSONObject = synchronized(this) { JSONObject().also { o ->
        values.forEach { (name, v) ->
            val sorted = v.times.sorted()
            // p95 uses the truncated index (size-1)*0.95, so 1024 kept times give index 971;
            // event-only names report 0.0.
            o.put(name, JSONObject()
                .put("count", v.count).put("wallMs", v.total / 1e6).put("cpuMs", v.cpu)
                .put("mainCalls", v.main).put("maxMs", v.max / 1e6)
                .put("p95Ms", sorted.takeIf { it.isNotEmpty() }?.get(((sorted.size - 1) * .95).toInt())?.div(1e6) ?: 0.0))
        }
    } }

    private data class Samples(var count: Long = 0, var total: Long = 0, var cpu: Long = 0, var main: Long = 0,
                               var max: Long = 0, val times: MutableList<Long> = mutableListOf())
}
