/*
 * Capacitor host activity for the app. It registers the native plugins, runs the WebView edge to
 * edge with hidden system bars, and pushes the display's safe-area insets into the page as CSS
 * variables. Every create and every pause schedules the worker that flushes stored requests. Each
 * resume checks, after a short delay, that the WebView still shows a responsive page, and reloads
 * it otherwise.
 */
package com.raltatia.gamesbundle

import android.os.Bundle
import android.util.Log
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.BridgeActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge from the
        // registered classes.
        registerPlugin(AdMediationPlugin::class.java)
        registerPlugin(AdmobPlugin::class.java)
        registerPlugin(ConsentPlugin::class.java)
        registerPlugin(FacebookPlugin::class.java)
        registerPlugin(FirebaseAnalyticsPlugin::class.java)
        registerPlugin(OfflineSenderPlugin::class.java)
        registerPlugin(RealmPlugin::class.java)
        registerPlugin(SingularPlugin::class.java)
        registerPlugin(SoundPlugin::class.java)

        super.onCreate(savedInstanceState)

        DependencyManager.initialize(this)

        // The system bars stay hidden, and a swipe from the screen edge shows them only for a
        // moment.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }

        setFullscreen()

        // Posting to the WebView's queue runs the inset setup after onCreate has returned.
        bridge.webView?.post {
            applySafeAreaInsets()
        }

        // The periodic job uses KEEP, so repeated calls never duplicate it, but each call adds
        // another one-time flush.
        scheduleInternetCheckWork(this)
    }

    override fun onPause() {
        super.onPause()
        // Each pause queues a flush that runs once a network is connected, so requests stored in
        // the foreground can still go out.
        scheduleInternetCheckWork(this)

    }

    override fun onResume() {
        super.onResume()

        setFullscreen()

        lifecycleScope.launch {
            // lifecycleScope runs this on the main thread, as WebView calls need; the 500 ms wait
            // happens before the page is checked.
            delay(500)

            val webView = bridge?.webView ?: throw IllegalStateException("WebView is null in onResume")

            val url = webView.url
            val title = webView.title

            // A blank page (null or empty URL, about:blank, or no title) is reloaded at once,
            // without the JavaScript probe.
            if (url.isNullOrEmpty() || url.equals("about:blank", ignoreCase = true) || title.isNullOrEmpty()) {
                Log.i("MainActivity", "Reloading WebView – URL or title is empty. URL: $url, Title: $title")
                webView.reload()
                return@launch
            }

            // Evaluating the literal "1" tests whether the page's script engine still answers; any
            // other result, including null, triggers a reload.
            webView.evaluateJavascript("1") { result ->
                if (result == null || result != "1") {
                    Log.i("MainActivity", "Reloading WebView – JS evaluation returned: $result")
                    webView.reload()
                }
            }
        }
    }

    private fun setFullscreen() {
        // Set that the window should not fit the system windows
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    /**
     * The listener fires on every insets change, such as a rotation, and rewrites the CSS
     * variables each time.
     */
    private fun applySafeAreaInsets() {
        val webView = bridge.webView!!

        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
            // Get all system bars insets (status bar, navigation bar, etc.)
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Try to get display cutout (notch) insets
            val cutout = insets.displayCutout
            // When a cutout is reported, its safe insets are used on all four sides in place of
            // the system bar insets.
            val cutoutTop = if (cutout != null) cutout.safeInsetTop else systemBars.top
            val cutoutBottom = if (cutout != null) cutout.safeInsetBottom else systemBars.bottom
            val cutoutLeft = if (cutout != null) cutout.safeInsetLeft else systemBars.left
            val cutoutRight = if (cutout != null) cutout.safeInsetRight else systemBars.right

            // Dividing by density turns physical pixels into CSS pixels, truncated. For example, a
            // 96 px inset at density 2.625 becomes 36px.
            val density = resources.displayMetrics.density

            val jsCode = """
                document.documentElement.style.setProperty('--playground-safe-inset-top', '${(cutoutTop / density).toInt()}px');
                document.documentElement.style.setProperty('--playground-safe-inset-bottom', '${(cutoutBottom / density).toInt()}px');
                document.documentElement.style.setProperty('--playground-safe-inset-left', '${(cutoutLeft / density).toInt()}px');
                document.documentElement.style.setProperty('--playground-safe-inset-right', '${(cutoutRight / density).toInt()}px');
            """.trimIndent()

            bridge.webView?.evaluateJavascript(jsCode, null)

            // The insets are returned as they are, not consumed, so the WebView's own inset
            // handling still receives them.
            insets
        }
    }


}
