package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.minerix.standin.AndroidKeyStoreStandIn
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not a test (Surefire's default patterns skip it):
 *   mvn -q test -Dtest=RunApp [-Dform=tv|phone] [-Dactivity=SearchActivity] [-Dextras=key=value,...] [-Dseconds=3]
 * Boots the manifest's Application, launches the launcher activity (or the one named), lets the app's own
 * threads run, then writes target/run/screen.png and target/run/texts.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        if (System.getProperty("form", "tv") == "tv") RuntimeEnvironment.setQualifiers("+television")
        val app = RuntimeEnvironment.getApplication()
        val named = System.getProperty("activity").orEmpty()
        val intent = if (named.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if ('.' in named) named else "${app.packageName}.$named")
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        val until = System.currentTimeMillis() + (System.getProperty("seconds", "3").toDouble() * 1000).toLong()
        while (System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val started = shadowOf(controller.get()).nextStartedActivity
        val shown = started?.component?.let {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(it.className) as Class<Activity>, started).setup().get()
        } ?: controller.get()
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val root = shown.window.decorView
        val out = File("target/run").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf(shown.javaClass.simpleName)
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        File(out, "texts.txt").writeText(texts.joinToString("\n") + "\n")
        println("RunApp: ${shown.javaClass.simpleName}, ${texts.size - 1} texts, target/run/screen.png")
    }
}
