/*
 * Runs StateJobService and Poller against the shared photofeed stub and checks the snapshot and
 * notifications they leave. The first job run only records a baseline. The second must turn like
 * growth into one summed notification, and each moderation or video outcome into its own
 * notification that opens the post. A poll without a valid session must fail and leave the stored
 * snapshot as it was.
 */
package ru.melrono.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StateJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val feed = Servers.feed
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val snapshot get() = app.getSharedPreferences("poller", 0).getString("snapshot", null)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Servers is shared by every test class, so releases published elsewhere are taken back
        // before each test.
        Servers.updates.withdraw(app.packageName)
    }

    private fun runJob() {
        val service = Robolectric.buildService(StateJobService::class.java).create().get()
        // Only the job id is filled in; the service is expected to need nothing else from the
        // parameters.
        val params = JobParameters(
            null, null, App.STATE_JOB_ID, null, null, null, 0, false, false, false, null, null, null,
        )
        // True means the work goes on off the main thread; the wait lasts until the service
        // reports the job finished.
        assertTrue(service.onStartJob(params))
        waitFor { shadowOf(service).isJobFinished }
    }

    private fun titled(title: Int) =
        notifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(title) }

    @Test
    fun jobStoresBaselineThenNotifiesLikesOnceAndEachPostsChange() {
        val user = Servers.logIn()
        val (up1, up2, down) = listOf("a", "b", "c").map { feed.createPost(user, it, withVideo = false) }
        feed.like(up1, 10); feed.like(up2, 5); feed.like(down, 3)
        val approved = feed.createPost(user, "approved", withVideo = false)
        val rejected = feed.createPost(user, "", withVideo = false)
        val ready = feed.createPost(user, "ready", withVideo = true)
        val failed = feed.createPost(user, "failed", withVideo = true)
        // First run: the snapshot is written and nothing is notified, although the posts already
        // have likes.
        runJob()
        assertNotNull(snapshot)
        assertTrue(notifications.isEmpty())

        feed.like(up1, 3); feed.like(up2, 2); feed.like(down, -2)
        feed.like(feed.createPost(user, "new", withVideo = false), 4)
        feed.moderate(approved, true); feed.moderate(rejected, false)
        feed.finishVideo(ready, true); feed.finishVideo(failed, false)
        runJob()

        // 3 + 2 + 4 for the new post; the drop of two is clamped, not subtracted.
        val likes = titled(R.string.notif_likes_title).single()
        assertEquals(app.getString(R.string.notif_likes_text, 9), likes.extras.getString(Notification.EXTRA_TEXT))
        // Each moderation or video result gets exactly one notification, whose tap intent opens
        // MainActivity on that post's page.
        for ((id, title) in listOf(
            approved to R.string.notif_feed_approved, rejected to R.string.notif_feed_rejected,
            ready to R.string.notif_video_ready, failed to R.string.notif_video_failed,
        )) {
            val event = titled(title).single()
            val open = shadowOf(event.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            assertEquals("${Poller.BASE_URL}/p/$id", open.getStringExtra("url"))
        }
        // The rejected post was created with an empty caption, so its notification text is
        // expected to fall back to the app name.
        assertEquals(app.getString(R.string.app_name),
            titled(R.string.notif_feed_rejected).single().extras.getString(Notification.EXTRA_TEXT))
        // One likes summary plus four post events; the new post and the lost likes add none.
        assertEquals(5, notifications.size)
    }

    @Test
    fun pollWithoutValidSessionFailsAndKeepsSnapshot() {
        assertFalse(Poller.poll(app, notify = true))
        val user = Servers.logIn()
        feed.createPost(user, "kept", withVideo = false)
        assertTrue(Poller.poll(app, notify = true))
        val kept = snapshot

        feed.createPost(user, "unseen", withVideo = false)
        CookieManager.getInstance().setCookie(Poller.BASE_URL, "session=unknown")
        // An unknown session gets 401 from the stub, and so does the request with no cookie below;
        // both polls must report failure.
        assertFalse(Poller.poll(app, notify = true))
        CookieManager.getInstance().removeAllCookies(null)
        assertFalse(Poller.poll(app, notify = true))
        assertEquals(kept, snapshot)
    }
}
