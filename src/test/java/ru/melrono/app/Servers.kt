package ru.melrono.app

import android.os.Looper
import android.webkit.CookieManager
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import stubs.PhotofeedStub
import stubs.UpdateStub

/**
 * The one pair of running stubs that the tests and Launch share. Poller and Updater read their
 * settings once, when they first load, so a test touches this object before them.
 */
object Servers {
    val feed = PhotofeedStub()
    val updates = UpdateStub("https://updates.example/files")

    init {
        System.setProperty("melrono.base_url", feed.baseUrl)
        System.setProperty("melrono.latest_url", updates.latestUrl(BuildConfig.APPLICATION_ID))
    }

    /** A new user logs in on the site; the WebView would keep the session cookie in CookieManager. */
    fun logIn(): String {
        val user = "user-" + UUID.randomUUID()
        CookieManager.getInstance().setCookie(feed.baseUrl, feed.login(user))
        return user
    }
}

/** Runs the main looper until [done] holds, while the app's own threads do their work. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
