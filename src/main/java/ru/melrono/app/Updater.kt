package ru.melrono.app

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Тихая проверка обновлений через сервер обновлений.
 *
 * GET LATEST_URL
 *   -> {"versionCode":123,"versionName":"1.0.9","apk":"https://.../update.apk",
 *       "page":"https://.../android","size":39257721,...}
 *
 * Если найден versionCode новее установленного -> уведомление через [Notifier].
 *
 * Защита от спама: запоминаем notifiedCode — на каждую версию уведомляем ровно
 * один раз.
 */
object Updater {
    private const val TAG = "MelronoUpdater"
    private const val PREFS = "updater"
    private const val KEY_NOTIFIED_CODE = "notified_code"

    val LATEST_URL: String =
        System.getProperty("melrono.latest_url", "https://updates.example/api/latest?pkg=ru.melrono.app")

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    data class Latest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val size: Long
    )

    /** Возвращает информацию о более новой версии или null, если обновление не нужно
     *  (сервер недоступен, версия та же/старше, ответ не распарсился, нет ссылки). */
    fun fetchNewer(): Latest? {
        return try {
            val req = Request.Builder()
                .url(LATEST_URL)
                .header("User-Agent", "MelronoApp/Android")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "latest HTTP ${resp.code}"); return null
                }
                val body = resp.body?.string() ?: return null
                val json = JSONObject(body)
                val code = json.getInt("versionCode")
                val name = json.optString("versionName", "")
                val apk = json.optString("apk")
                val size = json.optLong("size", 0)
                val latest = Latest(code, name, apk, size)
                if (latest.apkUrl.isBlank()) return null
                if (!isHttps(latest.apkUrl)) {
                    Log.w(TAG, "apk url is not https"); return null
                }
                // Сравнение с versionCode установленной сборки.
                if (latest.versionCode <= BuildConfig.VERSION_CODE) return null
                latest
            }
        } catch (e: Exception) {
            Log.w(TAG, "update check failed: $e"); null
        }
    }

    private fun isHttps(url: String): Boolean =
        try {
            java.net.URI(url.trim()).let {
                it.scheme.equals("https", ignoreCase = true) && !it.host.isNullOrBlank()
            }
        } catch (e: Exception) {
            false
        }

    /**
     * Проверяет и тихо уведомляет о новой версии (один раз на версию).
     */
    fun checkAndNotify(context: Context) {
        val latest = fetchNewer() ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_NOTIFIED_CODE, 0) >= latest.versionCode) return
        Notifier.postUpdate(context, latest)
        prefs.edit().putInt(KEY_NOTIFIED_CODE, latest.versionCode).apply()
    }
}
