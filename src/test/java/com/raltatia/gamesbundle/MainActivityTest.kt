/*
 * Checks MainActivity as Robolectric runs it. Startup should load the page, create each listed
 * plugin, set up Firebase and the system-bar behaviour, and enqueue InternetCheckWork. System-bar
 * insets should reach the page as CSS variables. Resume should reload the WebView only when its
 * page is lost. Pause should add one one-time check while keeping a single periodic one.
 */
package com.raltatia.gamesbundle

import android.os.Looper
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "440dpi")
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        controller = startApp()
        activity = controller.get()
    }

    @Test
    fun startLoadsThePagePluginsAndSchedulesTheCheck() {
        val webView = activity.bridge.webView
        assertEquals("https://localhost", shadowOf(webView).lastLoadedUrl)
        for (name in listOf("AdMediationPlugin", "AdmobPlugin", "ConsentPlugin", "FacebookPlugin", "FirebaseAnalyticsPlugin",
                "OfflineSenderPlugin", "RealmPlugin", "SingularPlugin", "SoundPlugin")) {
            assertNotNull(name, activity.bridge.getPlugin(name)?.instance)
        }
        assertTrue(FirebaseApp.getApps(activity).isNotEmpty())
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(activity.window, activity.window.decorView).systemBarsBehavior)
        assertEquals(WorkInfo.State.ENQUEUED,
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork("InternetCheckWork").get().single().state)

        // 96 px at density 2.75 is 34.9 CSS px, sent as 34px.
        ViewCompat.dispatchApplyWindowInsets(webView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(11, 96, 22, 48)).build())
        val js = shadowOf(webView).lastEvaluatedJavascript
        // Each inset is divided by 2.75 and cut to a whole number: bottom 48 gives 17.45, sent as
        // 17px; left 11 gives 4px; right 22 gives 8px.
        for (inset in listOf("top', '34px", "bottom', '17px", "left', '4px", "right', '8px")) {
            assertTrue(js, js.contains("--playground-safe-inset-$inset'"))
        }
    }

    @Test
    fun resumeReloadsOnlyALostPage() {
        val webView = shadowOf(activity.bridge.webView)
        // Runs half a second of delayed main-looper tasks, after which the last evaluated script
        // is expected to be the probe 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("1", webView.lastEvaluatedJavascript)
        // An answer of 1 means the page is alive, so there is no reload; the null answer below
        // means the page was lost and causes exactly one reload.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertEquals(0, webView.reloadInvocations)
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(1, webView.reloadInvocations)

        // With the page replaced by about:blank, a pause and resume followed by half a second is
        // expected to reload once more.
        activity.bridge.webView.loadUrl("about:blank")
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(2, webView.reloadInvocations)
    }

    @Test
    fun pauseKeepsOnePeriodicCheckAndAddsOneRun() {
        val workManager = WorkManager.getInstance(activity)
        // Counts every work tagged with the worker's class name, periodic or one-time, before the
        // pause.
        val before = workManager.getWorkInfosByTag(InternetCheckWorker::class.java.name).get().size
        controller.pause()
        val after = workManager.getWorkInfosByTag(InternetCheckWorker::class.java.name).get()
        assertEquals(before + 1, after.size)
        // Only one of the tagged works may be periodic, so the pause adds a one-time run rather
        // than another periodic check.
        assertEquals(1, after.count { it.periodicityInfo != null })
    }
}
