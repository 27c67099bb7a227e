/*
 * Offers an in-app update. A background thread asks Updater.fetchNewer for a newer build and hands
 * any result to the UI thread, where offer shows a dialog whose confirm button calls start. start
 * downloads right away, or first sends the user to the unknown-sources settings screen and keeps
 * the candidate in pending until the installPermLauncher callback resumes the download. download
 * queues a DownloadManager request and registers downloadReceiver, which matches the completion
 * broadcast to downloadId, unregisters itself and opens the installer through FileProvider. The
 * owner should call release to drop a receiver that is still registered.
 */
package ru.melrono.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlin.concurrent.thread

/**
 * Обновление прямо в приложении (без браузера и файловых менеджеров):
 * качаем свежий APK через системный DownloadManager в папку приложения,
 * затем открываем экран установки через FileProvider.
 *
 * Использование:
 *  - onResume(): checkAndOffer() — проверка при открытии;
 *  - запуск из уведомления: startFromNotification() — проверка без троттлинга и диалог.
 *
 * Защита от повторов:
 *  - [offered] — диалог на сессию;
 *  - throttle по системному таймеру, чтобы onResume не спамил проверками.
 */
class UpdateController(private val activity: AppCompatActivity) {

    private companion object {
        const val TAG = "MelronoUpdate"
        /**
         * The name is fixed: download deletes this file and saves to it, and installApk later
         * finds the APK by the same name.
         */
        const val APK_NAME = "melrono-update.apk"
        // Минимальный интервал между проверками в checkAndOffer.
        const val THROTTLE_MS = 30_000L
    }

    // DownloadManager.EXTRA_DOWNLOAD_ID / ACTION_DOWNLOAD_COMPLETE приходит
    // константами в intent'ах broadcast'ов ресивера.
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ACTION_DOWNLOAD_COMPLETE arrives for every finished download, so any id other than
            // the one this controller queued is ignored.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id != downloadId) return
            unregisterReceiver()
            // A download whose row cannot be found still counts as successful here, and installApk
            // then checks that the file exists.
            if (downloadSucceeded(id)) installApk() else {
                Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Диалог обновления уже показан в этой сессии.
    private var offered = false
    /**
     * Holds -1 until enqueue, and each new download overwrites it, so only the latest request's
     * completion is acted on.
     */
    private var downloadId = -1L
    private var receiverRegistered = false
    /**
     * Compared against SystemClock.elapsedRealtime. For example, a check at 100000 ms makes a
     * resume at 120000 ms skip, because 20000 is less than 30000.
     */
    private var lastCheckElapsed = 0L
    // Найденное обновление, ждущее разрешения на установку.
    private var pending: Updater.Latest? = null

    /** Проверка при открытии: предложить обновить, если есть более новая версия. */
    fun checkAndOffer() {
        // offered is set only inside offer, so once the dialog has appeared this instance makes no
        // more checks from onResume.
        if (offered) return
        if (SystemClock.elapsedRealtime() - lastCheckElapsed < THROTTLE_MS) return
        // Таймер ставим сразу, хотя сам запрос асинхронный.
        lastCheckElapsed = SystemClock.elapsedRealtime()
        // The network call runs off the main thread. A null result, meaning no update or a failed
        // check, ends silently.
        thread {
            val latest = Updater.fetchNewer() ?: return@thread
            activity.runOnUiThread { offer(latest) }
        }
    }

    /** Запуск из уведомления: проверка без троттлинга и диалог. */
    fun startFromNotification() {
        // Ignores both offered and the throttle, and leaves lastCheckElapsed unchanged.
        thread {
            val latest = Updater.fetchNewer() ?: return@thread
            activity.runOnUiThread { offer(latest) }
        }
    }

    private fun offer(latest: Updater.Latest) {
        // The result can arrive after the activity has started closing. The dialog is skipped
        // then, and offered stays unchanged.
        if (activity.isFinishing || activity.isDestroyed) return
        offered = true
        // For example, 39257721 bytes gives 39257721 / 1048576 ≈ 37.4 MB. The format uses the
        // default locale, so the decimal separator may be a comma.
        val size = if (latest.size > 0)
            " • %.1f МБ".format(latest.size / 1024.0 / 1024.0) else ""
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(activity.getString(R.string.update_available_msg, latest.versionName) + size)
            .setPositiveButton(R.string.update_action) { _, _ -> start(latest) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun start(latest: Updater.Latest) {
        if (!canInstallUnknown()) {
            // Разрешения на установку нет — ведём пользователя в системные
            // настройки, а после возврата скачиваем этот же APK.
            pending = latest
            requestInstallPermission()
            return
        }
        download(latest)
    }

    private fun canInstallUnknown(): Boolean {
        // Before Android 8.0 there is no per-app install permission to request, so installing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return activity.packageManager.canRequestPackageInstalls()
    }

    private fun requestInstallPermission() {
        Toast.makeText(activity, R.string.update_allow_install, Toast.LENGTH_LONG).show()
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        )
        // If the package-specific settings screen cannot be opened, the general unknown-sources
        // screen is tried instead.
        try { installPermLauncher.launch(intent) } catch (e: Exception) {
            installPermLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    /**
     * registerForActivityResult runs during construction, so this controller must be created
     * before the activity reaches STARTED.
     */
    private val installPermLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored. The permission is checked again directly, because the
            // settings screen does not report it.
            val p = pending ?: return@registerForActivityResult
            if (canInstallUnknown()) download(p)
            else Toast.makeText(activity, R.string.update_need_permission, Toast.LENGTH_LONG).show()
        }

    private fun download(latest: Updater.Latest) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Removes the previous APK so that the file installApk opens comes from this download.
        File(dir, APK_NAME).delete()
        val req = DownloadManager.Request(Uri.parse(latest.apkUrl.trim()))
            .setTitle(activity.getString(R.string.app_name))
            .setDescription(activity.getString(R.string.update_downloading, latest.versionName))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME)
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The receiver is registered before enqueue, so the completion broadcast cannot arrive
        // before anything is listening for it.
        registerReceiver()
        downloadId = dm.enqueue(req)
        Toast.makeText(activity, R.string.update_downloading_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns false only when a row exists with a non-successful status. A null cursor or a
     * missing row returns true.
     */
    private fun downloadSucceeded(id: Long): Boolean {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.query(DownloadManager.Query().setFilterById(id)).use { c ->
            if (c != null && c.moveToFirst()) {
                val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    Log.w(TAG, "download status=$status"); return false
                }
            }
        }
        return true
    }

    private fun installApk() {
        val file = File(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME
        )
        if (!file.exists()) {
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
            return
        }
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, which it
            // could not open otherwise.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try { activity.startActivity(intent) } catch (e: Exception) {
            Log.w(TAG, "install intent failed: $e")
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        ContextCompat.registerReceiver(
            activity, downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        // Any exception from unregistering is swallowed, and the flag is cleared anyway.
        try { activity.unregisterReceiver(downloadReceiver) } catch (e: Exception) {}
        receiverRegistered = false
    }

    /**
     * This is the only public cleanup step. The activity should call it when it is destroyed so
     * the receiver is not left registered.
     */
    fun release() { unregisterReceiver() }
}
