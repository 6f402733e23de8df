/*
 * Keeps recording plans as one JSON array under the "plans" key of a private SharedPreferences
 * file. Every read, add, update and remove parses the whole array and rewrites it in full under
 * one lock. add checks each new plan against the rules, the limit on pending plans and overlaps
 * before it writes.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default file name is used unless a caller passes its own, and each name gives a separate
 * plan list.
 */
class RecordingPlans(private val context: Context, private val name: String = "recording-schedules-v1") {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The lock is reentrant, so add and update can call this while they already hold it.
     */
    fun all(): List<RecordingPlan> = synchronized(lock) {
        // A missing key reads as "[]", which gives an empty list.
        val array = JSONArray(prefs.getString("plans", "[]"))
        (0 until array.length().coerceAtMost(128)).map { offset ->
            val item = array.getJSONObject(offset)
            RecordingPlan(
                item.getString("id"),
                item.getString("owner"),
                item.getString("profile"),
                item.getString("provider"),
                item.getString("channel"),
                item.optString("category"),
                item.getString("title"),
                item.getLong("start"),
                item.getLong("end"),
                item.optInt("before", 2),
                item.optInt("after", 5),
                item.optString("state", "scheduled"),
                item.optString("message"),
                item.optString("recording")
            )
        }
    }

    fun add(plan: RecordingPlan, now: Long = System.currentTimeMillis()) = synchronized(lock) {
        RecordingPlanRules.validate(plan, now)
        val existing = all()
        // Only scheduled, starting and recording plans count, so a 33rd active plan is rejected
        // while finished or cancelled ones are not counted.
        val pending = existing.count { it.state in listOf("scheduled", "starting", "recording") }
        require(pending < 32) { "This device already has 32 pending recordings." }
        val conflict = existing.any {
            it.state in listOf("scheduled", "starting", "recording") && plan.overlaps(it)
        }
        require(!conflict) { "Another recording overlaps this programme, including padding. This device records one channel at a time." }
        // The list passes through RecordingPlanRules.retained before it is written, so the saved
        // list can differ from existing plus the new plan.
        write(RecordingPlanRules.retained(existing + plan))
    }

    /**
     * If no plan has this id, the list is written back unchanged; a null recording keeps the value
     * already stored.
     */
    fun update(id: String, state: String, message: String = "", recording: String? = null) = synchronized(lock) {
        write(all().map { plan ->
            // A cancelled plan only accepts another cancellation.
            if (plan.id != id || (plan.state == "cancelled" && state != "cancelled")) plan
            else plan.copy(state = state, message = message.take(240), recording = recording ?: plan.recording)
        })
    }

    fun remove(id: String) = synchronized(lock) { write(all().filterNot { it.id == id }) }

    /**
     * The stored array is replaced by this list, with titles cut to 300 characters.
     */
    private fun write(values: List<RecordingPlan>) {
        val array = JSONArray()
        values.forEach {
            array.put(JSONObject()
                .put("id", it.id).put("owner", it.owner).put("profile", it.profile)
                .put("provider", it.provider).put("channel", it.channel).put("category", it.category)
                .put("title", it.title.take(300)).put("start", it.start).put("end", it.end)
                .put("before", it.before).put("after", it.after).put("state", it.state)
                .put("message", it.message).put("recording", it.recording))
        }
        // Fail rather than report a plan whose write did not persist.
        check(prefs.edit().putString("plans", array.toString()).commit())
    }

    companion object {
        /**
         * The lock lives in the companion, so every instance is serialised, even instances that
         * use different file names.
         */
        private val lock = Any()
    }
}
