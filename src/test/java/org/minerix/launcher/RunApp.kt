package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test (Surefire's default patterns skip it):
 *   mvn -q test -Dtest=RunApp [-Dform=tv|phone] [-Dprovider=alpha] [-Dsignin] [-Dactivity=SearchActivity] [-Dextras=key=value,...] [-Dseconds=3]
 * Boots the manifest's Application, launches the launcher activity (or the one named) and the screen it
 * hands on to, lets the app's own threads run, then writes target/run/screen.png and target/run/texts.txt.
 * -Dprovider connects that account of the provider stand-in (stubs/servers/provider) first; -Dsignin signs in to the
 * account stand-in (stubs/servers/cloud, Free) first, which then serves the run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    override val television = System.getProperty("form", "tv") == "tv"

    @Test
    fun run() {
        // A phone start is drawn on a phone-shaped portrait screen.
        if (!television) RuntimeEnvironment.setQualifiers("+w411dp-h891dp-port")
        System.getProperty("provider")?.let { connect(it) }
        if (System.getProperty("signin") != null) signIn()
        val named = System.getProperty("activity").orEmpty()
        val intent = if (named.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if ('.' in named) named else "${app.packageName}.$named")
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        @Suppress("UNCHECKED_CAST")
        val first = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle((System.getProperty("seconds", "3").toDouble() * 1000).toLong())
        val shown = if (first.isFinishing && shadowOf(first).peekNextStartedActivity() != null) next(first).also { idle(2000) } else first
        val root = shown.window.decorView
        // Robolectric lays views out but draws no frame, so draw listeners never fire; one frame's
        // listeners run here, as a device's draw would run them, and what they start gets time to land.
        root.viewTreeObserver.dispatchOnDraw()
        idle(1500)
        val out = File("target/run").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "texts.txt").writeText((listOf(shown.javaClass.simpleName) + texts(shown)).joinToString("\n") + "\n")
        println("RunApp: ${shown.javaClass.simpleName}, target/run/screen.png, target/run/texts.txt")
    }
}
