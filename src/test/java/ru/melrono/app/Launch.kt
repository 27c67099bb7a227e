package ru.melrono.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start (`mvn test -Dtest=Launch`): Robolectric hosts the app, against the stubs. A user with a
 * post logs in, a newer release is published, and MainActivity opens as it would on a device that
 * has been up for a while; the screen's contents are printed and saved under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun launch() {
        val user = Servers.logIn()
        Servers.feed.like(Servers.feed.createPost(user, "Закат над заливом", withVideo = true), 12)
        Servers.updates.publish(BuildConfig.APPLICATION_ID, 48, "1.0.48", ByteArray(5_000_000))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("poller", 0)
        waitFor { ShadowDialog.getLatestDialog() != null && prefs.contains("snapshot") }
        println("WebView: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("Snapshot: " + prefs.getString("snapshot", null))
        save(activity.window.decorView, "launch-main.png")
        ShadowDialog.getLatestDialog()?.let { dialog ->
            println("Dialog: " + dialog.findViewById<TextView>(android.R.id.message).text)
            save(dialog.window!!.decorView, "launch-dialog.png")
        }
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name")
    }
}
