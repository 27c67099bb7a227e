// Stand-in for the photofeed site, as far as Melrono calls it: the real site can't be had here.
// Sessions and users' posts live in memory; login() hands out the session cookie that the
// site's login page would set in the WebView; GET /api/app/state answers that user's posts as
// {"posts":[{"id","likes","feed","video","caption"}]}, 401 without a valid session. Posts change only
// through this class's own calls. Listens on a free port of 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PhotofeedStub {

    private class Post(val id: String, val owner: String, val caption: String, var feed: String, var video: String) {
        var likes = 0
    }

    private val sessions = mutableMapOf<String, String>()
    private val posts = mutableListOf<Post>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/app/state") { ex ->
            val session = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';')
                .map { it.trim() }.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
            val state = synchronized(this) {
                val user = sessions[session] ?: return@synchronized null
                JSONObject().put("posts", JSONArray(posts.filter { it.owner == user }.map {
                    JSONObject().put("id", it.id).put("likes", it.likes).put("feed", it.feed)
                        .put("video", it.video).put("caption", it.caption)
                }))
            }
            if (state == null) respond(ex, 401, """{"error":"unauthorized"}""") else respond(ex, 200, state.toString())
        }
        server.start()
    }

    /** The site's login: the session cookie that it sets. */
    @Synchronized
    fun login(user: String): String {
        val session = UUID.randomUUID().toString()
        sessions[session] = user
        return "session=$session"
    }

    /** A new upload waits for moderation; one with a video is processed first. Returns its id. */
    @Synchronized
    fun createPost(user: String, caption: String, withVideo: Boolean): String {
        val post = Post((posts.size + 1).toString(), user, caption, "pending", if (withVideo) "processing" else "none")
        posts += post
        return post.id
    }

    /** Likes by others; a negative count takes likes back, down to none. */
    @Synchronized
    fun like(postId: String, count: Int = 1) {
        post(postId).run { likes = (likes + count).coerceAtLeast(0) }
    }

    @Synchronized
    fun moderate(postId: String, approve: Boolean) {
        post(postId).feed = if (approve) "in_feed" else "rejected"
    }

    @Synchronized
    fun finishVideo(postId: String, ok: Boolean) {
        post(postId).video = if (ok) "ready" else "failed"
    }

    private fun post(postId: String) = posts.first { it.id == postId }
}

internal fun respond(ex: HttpExchange, code: Int, json: String) {
    val bytes = json.toByteArray()
    ex.responseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}
