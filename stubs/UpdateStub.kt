// Stand-in for the update server: the real one can't be had here. Releases are published per package
// through publish(); GET /api/latest?pkg=<package> answers the newest one with versionCode,
// versionName, the size of its APK's bytes and an https link to that APK under the public base given at
// start; 404 when none is published. Listens on a free port of 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class UpdateStub(private val publicBase: String) {

    private class Release(val versionCode: Int, val versionName: String, val apk: ByteArray)

    private val releases = mutableMapOf<String, MutableList<Release>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/api/latest") { ex ->
            val pkg = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
                .firstOrNull { it[0] == "pkg" && it.size == 2 }?.let { URLDecoder.decode(it[1], "UTF-8") }
            val latest = synchronized(this) { releases[pkg]?.maxByOrNull { it.versionCode } }
            if (latest == null) respond(ex, 404, """{"error":"no release"}""")
            else respond(ex, 200, JSONObject().put("versionCode", latest.versionCode)
                .put("versionName", latest.versionName)
                .put("apk", "$publicBase/$pkg-${latest.versionCode}.apk")
                .put("size", latest.apk.size).toString())
        }
        server.start()
    }

    fun latestUrl(pkg: String) = "http://127.0.0.1:${server.address.port}/api/latest?pkg=$pkg"

    @Synchronized
    fun publish(pkg: String, versionCode: Int, versionName: String, apk: ByteArray) {
        releases.getOrPut(pkg) { mutableListOf() } += Release(versionCode, versionName, apk)
    }

    /** Takes back every release of the package. */
    @Synchronized
    fun withdraw(pkg: String) {
        releases.remove(pkg)
    }
}
