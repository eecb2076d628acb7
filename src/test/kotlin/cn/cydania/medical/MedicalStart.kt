/*
 * Starts MainActivity under Robolectric with native graphics on a large portrait screen, prints
 * the texts that screenTexts finds, and renders every view that windowViews returns into one PNG
 * the size of the decor view.
 */
package cn.cydania.medical

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start under Robolectric (README): runs MainActivity, prints what the screen shows and saves
 * a screenshot to target/start-screenshot.png. Run by name only (`-Dtest=MedicalStart`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h1920dp-port-mdpi")
class MedicalStart {
    @Test
    fun start() {
        val activity = startMainActivity()
        println("screen shows: " + screenTexts(activity).joinToString(" | "))
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windowViews().forEach { view ->
            canvas.save()
            // Each window view is centred on the decor-sized canvas: a 600-pixel-wide view on a
            // 1200-pixel decor is shifted 300 pixels right; save and restore keep one view's shift
            // from adding to the next.
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the working directory; PNG is lossless, so the quality of 100
        // has no effect.
        File("target/start-screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screenshot.png")
    }
}
