/*
 * Runs the real launch path on its own rather than through AppTest, so it starts and stops its own
 * QuizServer on port 5000. It creates the content providers and resolves the launcher activity
 * from the package manager. It then lets that activity's splash delay pass and opens whatever
 * activity the splash started, passing it the same intent. The landed screen's visible texts are
 * printed, and its view tree is rendered at 1080x1920 into a bitmap that is written out as a PNG.
 */
package com.norrolor.patwari

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import quizserver.QuizServer
import java.io.File
import java.io.IOException
import java.time.Duration

/**
 * The app's start, as Android starts it: the manifest's launcher activity, its 1.5 s splash, then
 * the screen it lands on, printed and saved as target/start.png. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = QuizServer()
        try {
            // An IOException here means the port is already taken; the message is printed and the
            // run goes on against the server that is already listening.
            server.start(5000, false)
        } catch (e: IOException) {
            println("Quiz server already running")
        }
        // Providers are created before any activity so that Picasso is ready when the first screen
        // loads images.
        startProviders()
        val launcher = packageLauncher()
        val splash = Robolectric.buildActivity(launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Fails at once if the splash has queued no next activity after its delay.
        val next: Intent = shadowOf(splash).nextStartedActivity ?: error("The splash opened nothing")
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = screen.window.decorView
        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(root)
        // The decor view is measured and laid out at exactly the bitmap's size, so the draw call
        // fills the whole 1080x1920 canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun packageLauncher(): Class<Activity> {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Class.forName(intent.component!!.className) as Class<Activity>
    }

    /**
     * Walks the view tree depth-first. An invisible view is skipped together with its whole
     * subtree, and a TextView with empty text falls back to its hint.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
            if (text.isNotEmpty()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
