package partisan.weforge.xyz.pulse

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start (README): Robolectric plays the launcher, opening MainActivity; prints the app bar's
 * title and saves a screenshot of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the pending main-thread work so the title and the layout are final before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        println("App bar: ${activity.supportActionBar?.title}")
        val window = activity.window.decorView
        // Sized to the laid-out window. The NATIVE graphics mode on the class makes the drawing
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The target folder must already exist, or opening the file throws. PNG is lossless, so
        // the quality argument of 100 is ignored.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
