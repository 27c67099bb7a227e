/*
 * Builds and posts the app's notifications on the events channel: a bundled count of new likes, an
 * app update prompt, and per-post events. Tapping any of them opens MainActivity, carrying a post
 * link in the "url" extra, a "start_update" flag, or nothing. Every public method first checks
 * notification permission and does nothing when it is missing.
 */
package ru.melrono.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifier {

    /**
     * These ids are fixed, so each new likes or update notification replaces the previous one
     * instead of stacking.
     */
    private const val ID_LIKES = 1
    private const val ID_UPDATE = 2

    /**
     * Before API 33, posting needs no runtime permission, so only newer devices check
     * POST_NOTIFICATIONS.
     */
    private fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun contentIntent(context: Context, url: String?): PendingIntent {
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            url?.let { putExtra("url", it) }
        }
        // The request code is the url's hash, or 0 when there is no url. Pending intents with the
        // same request code and an equal intent are treated as one, and FLAG_UPDATE_CURRENT
        // overwrites their extras. Distinct codes therefore keep one post's link from replacing
        // another's.
        return PendingIntent.getActivity(
            context,
            url?.hashCode() ?: 0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** One bundled notification for any number of new likes since last poll. */
    fun postLikes(context: Context, delta: Int) {
        if (!canNotify(context)) return
        val n = NotificationCompat.Builder(context, App.CHANNEL_EVENTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notif_likes_title))
            .setContentText(context.getString(R.string.notif_likes_text, delta))
            .setContentIntent(contentIntent(context, null))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(ID_LIKES, n)
    }

    fun postUpdate(context: Context, latest: Updater.Latest) {
        if (!canNotify(context)) return
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("start_update", true)
        }
        // Request code 1000 keeps this intent and its start_update extra apart from the url-based
        // intents built by contentIntent.
        val pi = PendingIntent.getActivity(
            context, 1000, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, App.CHANNEL_EVENTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notif_update_title))
            .setContentText(context.getString(R.string.notif_update_text, latest.versionName))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(ID_UPDATE, n)
    }

    /** Individual notification tied to one post (feed approved/rejected, video ready/failed). */
    fun postEvent(context: Context, postId: String, title: String, caption: String) {
        if (!canNotify(context)) return
        // The link points at the post page under the same base url that the poller queries.
        val link = "${Poller.BASE_URL}/p/$postId"
        // When the caption is blank, the app name is shown as the text instead.
        val n = NotificationCompat.Builder(context, App.CHANNEL_EVENTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(caption.ifBlank { context.getString(R.string.app_name) })
            .setContentIntent(contentIntent(context, link))
            .setAutoCancel(true)
            .build()
        // Per-post id so several events can coexist.
        NotificationManagerCompat.from(context).notify(postId.hashCode(), n)
    }
}
