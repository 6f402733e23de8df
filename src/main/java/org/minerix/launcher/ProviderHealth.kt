/*
 * Keeps one login-health result per owner and provider fingerprint in private preferences. check
 * reuses a stored result when the rules allow. Otherwise it runs a single background login per
 * key, records the result, syncs it through CloudSync and hands it to every waiting callback on
 * the main thread. requested answers a synced request from a fresh stored result or by starting a
 * check.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.Executors

object ProviderHealth {
    private val worker = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Callbacks waiting on an in-flight check, keyed by slot, and only touched while synchronized
     * on the map itself.
     */
    private val pending = mutableMapOf<String, MutableList<(ProviderConnection) -> Unit>>()

    private fun slot(context: Context, provider: Provider) =
        ProviderLibraryOptions.owner(context) + ":" + ProviderHealthRules.fingerprint(provider)

    fun cached(context: Context, provider: Provider): ProviderConnection? = runCatching {
        val prefs = context.getSharedPreferences("provider-health", Context.MODE_PRIVATE)
        // A missing key reads as "{}", whose empty state fails parsing and gives null; unreadable
        // JSON also ends as null through runCatching.
        ProviderHealthRules.parse(JSONObject(prefs.getString(slot(context, provider), "{}") ?: ""))
    }.getOrNull()

    fun record(context: Context, provider: Provider, result: ProviderConnection) {
        val prefs = context.applicationContext.getSharedPreferences("provider-health", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        // Above 64 entries the oldest by checkedAt are dropped until 48 remain, so 70 entries lose
        // 22; values that fail to parse sort as 0 and are removed first.
        if (prefs.all.size > 64) prefs.all.entries
            .sortedBy { runCatching { JSONObject(it.value as String).optLong("checkedAt") }.getOrDefault(0L) }
            .take(prefs.all.size - 48).forEach { edit.remove(it.key) }
        edit.putString(slot(context, provider), result.json().toString()).apply()
        CloudSync.providerConnection(context, provider, result)
    }

    fun connected(context: Context, provider: Provider) =
        record(context, provider, ProviderConnection("online", System.currentTimeMillis()))

    fun check(
        context: Context,
        provider: Provider,
        force: Boolean = false,
        done: (ProviderConnection) -> Unit = {}
    ) {
        val app = context.applicationContext
        val owner = ProviderLibraryOptions.owner(app)
        val key = slot(app, provider)
        val cached = cached(app, provider)
        val enriched = provider.isM3u || ProviderSubscriptions.fresh(app, provider)
        // Even a reused result is delivered through the main handler, so done never runs
        // synchronously inside check.
        if (ProviderHealthRules.reusable(cached, force, enriched)) {
            main.post { done(cached!!) }
            return
        }
        synchronized(pending) {
            // A check for this key is already running, so this caller only joins its callback list
            // and returns.
            pending[key]?.let { it += done; return }
            pending[key] = mutableListOf(done)
        }
        worker.execute {
            // If the owner changed before the task started, the check is abandoned and the waiting
            // callbacks are dropped without being called.
            if (owner != ProviderLibraryOptions.owner(app)) {
                synchronized(pending) { pending.remove(key) }
                return@execute
            }
            val client = XtreamClient(provider)
            val result = try {
                if (provider.isM3u) client.authenticate()
                else client.subscription().also {
                    if (owner == ProviderLibraryOptions.owner(app)) {
                        ProviderSubscriptions.record(app, provider, it)
                    }
                    // The subscription is recorded before this status test, so an inactive
                    // account's metadata is still stored before the failure is thrown.
                    if (!it.status.equals("Active", true)) {
                        throw ProviderFailure("This provider account is not active. Contact your provider.")
                    }
                }
                ProviderConnection("online", System.currentTimeMillis())
            } catch (error: Exception) {
                ProviderHealthRules.failure(error)
            } finally { client.cancel() }
            if (owner == ProviderLibraryOptions.owner(app)) record(app, provider, result)
            // The pending entry is removed only after recording, so a later check for the same key
            // starts a new list and can find the new stored result.
            val callbacks = synchronized(pending) { pending.remove(key).orEmpty() }
            main.post {
                if (owner == ProviderLibraryOptions.owner(app)) {
                    callbacks.forEach { it(result) }
                }
            }
        }
    }

    fun requested(context: Context, value: JSONObject) {
        val request = value.optString("healthRequest").ifEmpty { return }
        // A connection already tagged with this request id means the request was answered, so
        // nothing is sent again.
        if (value.optJSONObject("connection")?.optString("requestId") == request) return
        val provider = runCatching { CloudSync.provider(value) }.getOrNull() ?: return
        val saved = cached(context, provider)
        if (ProviderHealthRules.fresh(saved)) CloudSync.providerConnection(context, provider, saved!!)
        else check(context, provider)
    }
}
