/*
 * Drives MainActivity through Robolectric: the first load and WebView settings, the notification
 * permission request, which load errors show a toast, url extras at launch and on a new intent,
 * and the silent snapshot refresh on resume. A hand-built request and error are fed straight to
 * the activity's WebViewClient, since no real page load happens.
 */
package ru.melrono.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val feed = Servers.feed

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webview)

    /**
     * Minimal WebResourceRequest whose only varying answer is isForMainFrame, the one field the
     * activity's error handler reads.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(Poller.BASE_URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun mainScreenLoadsSiteAsksForNotificationsAndReportsMainFrameErrors() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = webView(activity)
        assertEquals(Poller.BASE_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(true, web.settings.javaScriptEnabled)
        assertEquals(true, web.settings.domStorageEnabled)
        // The request is expected because the test runtime's API level is 33 or above and the
        // permission starts ungranted.
        assertEquals(
            android.Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single(),
        )

        val client = shadowOf(web).webViewClient
        // A subresource failure returns early, so no toast exists yet; only the main-frame failure
        // below shows no_connection.
        client.onReceivedError(web, request(mainFrame = false), error)
        assertNull(ShadowToast.getLatestToast())
        client.onReceivedError(web, request(mainFrame = true), error)
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun urlExtraOpensThatPageOnStartAndWhenAlreadyOpen() {
        val first = "${Poller.BASE_URL}/p/1"
        val intent = Intent(app, MainActivity::class.java).putExtra("url", first)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals(first, shadowOf(webView(controller.get())).lastLoadedUrl)

        val second = "${Poller.BASE_URL}/p/2"
        // newIntent goes through onNewIntent on the running instance, so the second url loads
        // without a new activity.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("url", second))
        assertEquals(second, shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun resumeRefreshesSnapshotWithoutNotifying() {
        // Granted so that an empty notification list means nothing was posted, not that posting
        // was blocked.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val post = feed.createPost(Servers.logIn(), "p", withVideo = false)
        // A baseline snapshot that holds the post while it is still pending, before the likes and
        // the approval change it.
        assertTrue(Poller.poll(app, notify = false))
        feed.like(post, 2)
        feed.moderate(post, approve = true)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = app.getSharedPreferences("poller", 0)
        // onResume polls on its own thread; the snapshot maps post ids to objects whose "f" holds
        // the feed state, so the wait ends once the approval is recorded.
        waitFor { JSONObject(prefs.getString("snapshot", "{}")!!).getJSONObject(post).getString("f") == "in_feed" }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
