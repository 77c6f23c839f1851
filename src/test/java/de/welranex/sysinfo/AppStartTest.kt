package de.welranex.sysinfo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Die App starten wie das Telefon: über den Launcher-Intent aus dem Manifest. Prints what the screen
 * shows, writes target/screen.png and checks the title and the eleven section titles.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStartTest {
    private fun textViews(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startsFromTheLauncherAndShowsTheReport() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()

        val root = activity.window.decorView
        // Von oben nach unten, wie auf dem Bildschirm: erst die Titelleiste, dann der Bericht.
        val shown = textViews(root).sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }.map { it.text.toString() }
        println(shown.joinToString("\n"))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

        assertEquals(app.getString(R.string.app_name), activity.title)
        assertTrue(shown.containsAll(listOf("Gerät", "System", "Prozessor", "Arbeitsspeicher", "Speicherplatz",
            "Display", "Akku", "Netzwerk", "Sicherheit", "Funktionen", "Sensoren")))
    }
}
