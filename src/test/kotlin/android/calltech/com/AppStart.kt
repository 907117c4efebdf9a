/*
 * Starts the app the way the launcher does and records the first screen that follows the splash.
 * The splash is built from a launcher intent, the main looper is advanced 5 s so it can move on,
 * and the activity it started is built from that intent. The visible texts of that screen are
 * printed and the rendered view is saved as a PNG.
 */
package android.calltech.com

import android.app.Activity
import android.calltech.com.activities.signin.SplashActivity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, run as the README says: the launcher intent opens SplashActivity, the splash's
 * 5 s pass, and the screen it lands on is printed (its texts) and saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Advancing the paused looper 5 s runs the splash's delayed move to the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(
            Class.forName(next.component!!.className) as Class<Activity>, next
        ).setup().get()
        // Runs work the new screen posted during setup, so texts and drawing reflect its settled
        // state.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
        val root = screen.window.decorView
        // createBitmap rejects a width or height of 0, which a view that was never laid out has.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // outputStream throws if the target directory does not exist.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start-screen.png")
    }

    /**
     * Walks the view tree depth first, skipping hidden subtrees; the EditText case must come
     * before TextView, since an EditText is also a TextView.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[field ${view.resources.getResourceEntryName(view.id)}] hint: ${view.hint ?: ""}")
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
