package ru.melrono.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.concurrent.thread

/**
 * The site in a WebView. Notifications open it with a post link in "url" or with "start_update".
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var updates: UpdateController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        swipe = findViewById(R.id.swipe)
        webView = findViewById(R.id.webview)
        // The controller registers an activity-result launcher, which is only allowed before STARTED.
        updates = UpdateController(this)

        // JavaScript and DOM storage for the site itself; its login cookie is what Poller reads.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                swipe.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                if (!request.isForMainFrame) return
                swipe.isRefreshing = false
                Toast.makeText(this@MainActivity, R.string.no_connection, Toast.LENGTH_LONG).show()
            }
        }
        swipe.setOnRefreshListener { webView.reload() }

        // Notifier posts nothing without this grant from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        webView.loadUrl(intent.getStringExtra("url") ?: Poller.BASE_URL)
        if (intent.getBooleanExtra("start_update", false)) updates.startFromNotification()
    }

    /** The notifications' intents use SINGLE_TOP, so an open activity gets them here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
        if (intent.getBooleanExtra("start_update", false)) updates.startFromNotification()
    }

    override fun onResume() {
        super.onResume()
        updates.checkAndOffer()
        // Refreshes the snapshot silently, so the next background poll reports only what is new.
        thread(name = "melrono-refresh") { Poller.poll(applicationContext, notify = false) }
    }

    override fun onDestroy() {
        updates.release()
        super.onDestroy()
    }
}
