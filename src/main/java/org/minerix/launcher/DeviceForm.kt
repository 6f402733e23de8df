/*
 * Reports whether the device is in television UI mode, caching each answer per application context
 * together with the configuration's UI mode type, so a type change forces a fresh query.
 */
package org.minerix.launcher

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import java.util.WeakHashMap

object DeviceForm {
    private data class Mode(val type: Int, val television: Boolean)

    private val modes = WeakHashMap<Context, Mode>()
    @Volatile internal var reuseMode = true

    fun television(context: Context): Boolean = CataloguePerf.measure("ui.device_form") {
        val app = context.applicationContext
        val type = app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        // An undefined type, or reuseMode set to false, skips both the lookup and the store, so
        // every such call queries UiModeManager.
        val cached = if (reuseMode && type != Configuration.UI_MODE_TYPE_UNDEFINED) synchronized(modes) {
            modes[app]?.takeIf { it.type == type }
        } else null
        // Returns from the measure lambda rather than from television.
        cached?.let { return@measure it.television }
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val television = ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        if (reuseMode && type != Configuration.UI_MODE_TYPE_UNDEFINED) synchronized(modes) {
            modes[app] = Mode(type, television)
        }
        television
    }
}
