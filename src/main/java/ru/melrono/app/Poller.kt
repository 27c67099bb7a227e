/*
 * Runs one poll of the server's state endpoint using the web session cookie. It stores a compact
 * per-post snapshot in shared preferences and compares it with the previous snapshot to decide
 * which notifications to send. poll fetches and parses the response, builds the new snapshot,
 * passes the old and new snapshots to diffAndNotify, and then overwrites the stored one, so each
 * run compares against the run before it. Any failure returns false before the snapshot is
 * touched.
 */
package ru.melrono.app

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Background state polling. Reads the session cookie from CookieManager,
 * calls /api/app/state, diffs against the last snapshot and fires notifications.
 */
object Poller {

    /**
     * The base url can be overridden through a JVM system property. Notifier uses the same value
     * to build post links.
     */
    val BASE_URL: String = System.getProperty("melrono.base_url", "https://photofeed.example")

    private const val PREFS = "poller"
    private const val KEY_SNAPSHOT = "snapshot"
    private const val TAG = "MelronoPoller"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Polls once. Returns true on success, false if logged out or on error.
     * With [notify]=false it only refreshes the snapshot silently.
     */
    fun poll(context: Context, notify: Boolean): Boolean {
        // The cookie comes from the WebView cookie store, so polling works only after a login made
        // in a WebView.
        val cookie = CookieManager.getInstance().getCookie(BASE_URL)
        if (cookie.isNullOrBlank()) {
            Log.i(TAG, "no cookies yet — user not logged in")
            return false
        }

        val body = try {
            val req = Request.Builder()
                .url("$BASE_URL/api/app/state")
                .header("Cookie", cookie)
                .header("User-Agent", "MelronoApp/Android")
                .build()

            // The returns inside use are non-local returns from poll, and use still closes the
            // response. A null body also ends the poll with false.
            http.newCall(req).execute().use { resp ->
                when {
                    resp.code == 401 -> {
                        Log.i(TAG, "401 — session expired")
                        return false
                    }
                    !resp.isSuccessful -> {
                        Log.w(TAG, "state HTTP ${resp.code}")
                        return false
                    }
                }
                resp.body?.string()
            } ?: return false
        } catch (e: Exception) {
            Log.w(TAG, "poll failed: $e")
            return false
        }

        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            Log.w(TAG, "bad JSON: $e"); return false
        }
        val posts = json.optJSONArray("posts") ?: return false

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prevRaw = prefs.getString(KEY_SNAPSHOT, null)
        // Snapshot entries are keyed by post id and keep only likes (l), feed status (f), video
        // status (v) and caption (c). Missing fields become 0 or empty strings.
        val current = JSONObject()
        for (i in 0 until posts.length()) {
            val p = posts.getJSONObject(i)
            val id = p.getString("id")
            current.put(id, JSONObject().apply {
                put("l", p.optInt("likes"))
                put("f", p.optString("feed"))
                put("v", p.optString("video"))
                put("c", p.optString("caption"))
            })
        }

        // On the first successful poll there is no previous snapshot, so this run only records a
        // baseline. The snapshot is saved whether or not notify is set.
        if (prevRaw != null && notify) {
            diffAndNotify(context, JSONObject(prevRaw), current)
        }
        prefs.edit().putString(KEY_SNAPSHOT, current.toString()).apply()
        return true
    }

    private fun diffAndNotify(context: Context, prev: JSONObject, cur: JSONObject) {
        var likeDelta = 0
        val keys = cur.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            val curPost = cur.getJSONObject(id)
            val prevPost = prev.optJSONObject(id)
            val caption = curPost.optString("c")

            // A drop in likes counts as zero, and a post missing from the previous snapshot adds
            // all of its likes. For example, going from 3 to 5 adds 2, a new post with 4 likes
            // adds 4, and going from 5 to 2 adds 0.
            likeDelta += (curPost.optInt("l") - (prevPost?.optInt("l") ?: 0)).coerceAtLeast(0)

            val pf = prevPost?.optString("f") ?: ""
            val cf = curPost.optString("f")
            // Only a change away from pending fires a feed event, so a post first seen already
            // in_feed sends nothing.
            if (pf == "pending" && cf == "in_feed") {
                Notifier.postEvent(
                    context, id,
                    context.getString(R.string.notif_feed_approved),
                    caption,
                )
            } else if (pf == "pending" && cf == "rejected") {
                Notifier.postEvent(
                    context, id,
                    context.getString(R.string.notif_feed_rejected),
                    caption,
                )
            }

            val pv = prevPost?.optString("v") ?: ""
            val cv = curPost.optString("v")
            if (pv == "processing" && cv == "ready") {
                Notifier.postEvent(
                    context, id,
                    context.getString(R.string.notif_video_ready),
                    caption,
                )
            } else if (pv == "processing" && cv == "failed") {
                Notifier.postEvent(
                    context, id,
                    context.getString(R.string.notif_video_failed),
                    caption,
                )
            }
        }
        // Like gains from all posts are summed into one notification. Posts that have dropped out
        // of the response are never visited.
        if (likeDelta > 0) Notifier.postLikes(context, likeDelta)
    }
}
