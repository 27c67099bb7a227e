/*
 * Checks the update flow against UpdateStub. Background checks notify once per newer version.
 * Resuming MainActivity offers a dialog with the version and size, and Update first sends the user
 * to the unknown-sources setting when installs aren't allowed. A finished download then either
 * opens the installer through the FileProvider or shows a failure toast. DownloadManager is
 * Robolectric's shadow, so the tests write the APK file and send the completion broadcast
 * themselves.
 */
package ru.melrono.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val app = RuntimeEnvironment.getApplication()
    private val updates = Servers.updates
    private val nm = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        updates.withdraw(app.packageName)
    }

    @Test
    fun newerReleaseIsNotifiedOncePerVersion() {
        // Version code 47 is expected not to be newer than the installed build, so no notice is
        // posted.
        updates.publish(app.packageName, 47, "1.0.47", ByteArray(1))
        Updater.checkAndNotify(app)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        updates.publish(app.packageName, 48, "1.0.48", ByteArray(1))
        Updater.checkAndNotify(app)
        val notice = shadowOf(nm).allNotifications.single()
        assertEquals(app.getString(R.string.notif_update_text, "1.0.48"),
            notice.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(notice.contentIntent).savedIntent.getBooleanExtra("start_update", false))

        // With the notice cleared, a repeat check for the same 1.0.48 must stay silent: the notice
        // comes once per version, not once per visible notification.
        nm.cancelAll()
        Updater.checkAndNotify(app)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    /** Resumes MainActivity past checkAndOffer's throttle, with 1.0.48 (3 MB) published. */
    private fun offered(): Pair<MainActivity, AlertDialog> {
        updates.publish(app.packageName, 48, "1.0.48", ByteArray(3 * 1024 * 1024))
        // The test expects a jump of more than thirty seconds on the shadow clock to clear the
        // throttle.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun update(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The predicate holds at once, so this only drains the main looper after the click.
        waitFor { true }
    }

    @Test
    fun resumeOffersUpdateAndAsksForInstallPermissionFirst() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val (activity, dialog) = offered()
        // 3 × 1024 × 1024 = 3,145,728 bytes shows as 3.0 МБ, so the size is expected in 1024-based
        // megabytes with one decimal.
        assertEquals(app.getString(R.string.update_available_msg, "1.0.48") + " • 3.0 МБ",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        update(dialog)
        assertEquals(app.getString(R.string.update_allow_install), ShadowToast.getTextOfLatestToast())
        val screen = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.action)
        // The settings intent names this package and is started for a result, so the download can
        // follow the user's return.
        assertEquals("package:${app.packageName}", screen.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and returning RESULT_OK must enqueue exactly one download,
        // without a second tap.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null)
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    /** With install permission, Update downloads; the device then finishes with [status]. */
    private fun download(status: Int): MainActivity {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val (activity, dialog) = offered()
        update(dialog)
        val dm = app.getSystemService(DownloadManager::class.java)
        val request = shadowOf(dm).getRequest(0) // the first download of a test
        // The stub builds the link from its public base, the package and the version code.
        assertEquals("https://updates.example/files/${app.packageName}-48.apk", shadowOf(request).uri.toString())
        // Stands in for the downloaded bytes: the installer intent points at this name in the
        // app's external Downloads folder.
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "melrono-update.apk").writeBytes(ByteArray(1))
        shadowOf(request).status = status
        // Id 0 matches the shadow's first enqueued request, which the activity is expected to be
        // waiting on.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        waitFor { true }
        return activity
    }

    @Test
    fun completedDownloadOpensInstallerThroughFileProvider() {
        val install = shadowOf(download(DownloadManager.STATUS_SUCCESSFUL)).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://ru.melrono.app.fileprovider/downloads/melrono-update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failedDownloadIsReported() {
        val activity = download(DownloadManager.STATUS_FAILED)
        assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
        // A failed status leads only to the toast, with no installer started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun notificationStartsUpdateWithoutThrottle() {
        updates.publish(app.packageName, 48, "1.0.48", ByteArray(1))
        val intent = Intent(app, MainActivity::class.java).putExtra("start_update", true)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // There is no clock advance here, yet the dialog must still appear, since the notification
        // path skips the resume throttle; otherwise waitFor times out.
        waitFor { ShadowDialog.getLatestDialog() != null }
    }
}
