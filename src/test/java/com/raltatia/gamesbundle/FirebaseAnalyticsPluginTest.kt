/*
 * Tests FirebaseAnalyticsPlugin through the bridge. Each test starts the app, calls a plugin
 * method with JSON options, then waits until the Firebase SDK's verbose FA log shows what it
 * recorded. The call helper fails the test unless the answer reports success.
 */
package com.raltatia.gamesbundle

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** What the Firebase SDK took is read from its own FA log. */
@RunWith(RobolectricTestRunner::class)
class FirebaseAnalyticsPluginTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = startApp().get()
    }

    /**
     * Joins every message logged under the FA tag, which startApp made loggable at VERBOSE. Each
     * call rereads the whole log.
     */
    private fun analyticsLog() = ShadowLog.getLogsForTag("FA").joinToString("\n") { it.msg }

    private fun call(methodName: String, options: String) =
        activity.callPlugin("FirebaseAnalyticsPlugin", methodName, options).also { assertTrue(it, it.contains("\"success\":true")) }

    @Test
    fun logEventSendsOnlyPrimitiveParameters() {
        call("logEvent", """{"name":"level_end","parameters":{"score":3,"mode":"hard","won":true,"extra":{"a":1},"none":null}}""")
        waitFor { analyticsLog().contains("Logging event: origin=app,name=level_end") }
        val event = analyticsLog().lines().first { it.contains("name=level_end") }
        // The score 3 is expected in the log as 3.0, the string and the boolean as given.
        for (param in listOf("score=3.0", "mode=hard", "won=true")) assertTrue(event, event.contains(param))
        // The nested object and the null value must not reach the event.
        assertFalse(event, event.contains("extra") || event.contains("none"))
        // Uses callPlugin directly, since call would fail the test on this error answer for empty
        // options.
        assertTrue(activity.callPlugin("FirebaseAnalyticsPlugin", "logEvent", "{}").contains("event name is required"))
    }

    @Test
    fun initializeSetsConsentAndTheUserId() {
        call("initialize", """{"analyticsAllowed":true,"personalizedAdsAllowed":false,"userID":"user-42"}""")
        waitFor { analyticsLog().contains("user_id(_id), user-42") }
        // personalizedAdsAllowed false shows as ad_storage and ad_user_data denied and
        // non-personalized ads set to 1, while analyticsAllowed true grants analytics storage.
        for (line in listOf("ad_storage=denied,analytics_storage=granted", "ad_user_data=denied", "non_personalized_ads(_npa), 1")) {
            assertTrue(line, analyticsLog().contains(line))
        }
    }

    @Test
    fun initializeWithoutOptionsDeniesAllAndSetsNoUser() {
        call("initialize", "{}")
        waitFor { analyticsLog().contains("ad_storage=denied,analytics_storage=denied") }
        // Waits a second after the consent line so that a user ID logged later would still show up
        // before its absence is asserted.
        Thread.sleep(1000)
        assertFalse(analyticsLog().contains("user_id(_id)"))
    }
}
