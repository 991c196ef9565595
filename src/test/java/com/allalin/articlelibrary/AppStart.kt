package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`mvn -B -Pstart test`, optionally `-Dstart.project=<id>`): plays the host's part. Starts the stand-in server, launches the launcher
 * as Android would, follows each activity the app starts, prints each screen's visible texts and writes its PNG under
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart : TWXTestState() {
    private val out = File("target/screens").apply { deleteRecursively(); mkdirs() }

    @Test
    fun start() {
        val server = TWXStandInServer.start()
        try {
            var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TWXProjectActivity::class.java)
            System.getProperty("start.project")?.let { intent!!.putExtra("project-id", it) }
            var screen = 0
            while (intent != null && screen < 10) {
                val component = intent.component ?: break.also { println("=== Leaves the app: $intent") }
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup().get()
                // The launcher is shown while it loads: it clears its screen when it opens the root collection.
                val launcher = screen == 0
                if (launcher) show(++screen, activity)
                intent = settle()
                if (!launcher) show(++screen, activity)
            }
            println("Server requests: " + server.requests.joinToString(", "))
        } finally {
            server.stop()
        }
    }

    /** Runs the main looper while the app works in the background; returns the next activity it starts, if any. */
    private fun settle(): Intent? {
        val end = System.currentTimeMillis() + 40000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val busy = !shadowOf(Looper.getMainLooper()).isIdle
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { next ->
                shadowOf(Looper.getMainLooper()).idle()
                return next
            }
            if (busy) quietSince = System.currentTimeMillis()
            if (System.currentTimeMillis() - quietSince > 6000) return null
            Thread.sleep(50)
        }
        return null
    }

    private fun show(screen: Int, activity: Activity) {
        val decor = activity.window.decorView
        val texts = ArrayList<String>()
        collect(decor, texts)
        println("=== Screen $screen: ${activity.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        if (decor.width > 0 && decor.height > 0) {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val file = File(out, "$screen-${activity.javaClass.simpleName}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  -> ${file.path}")
        }
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().replace("\n", " "))
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
