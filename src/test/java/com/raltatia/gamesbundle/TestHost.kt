/*
 * Test helpers shared by the test classes. startApp prepares the Robolectric environment and
 * builds MainActivity through setup. waitFor polls a condition while running the main looper.
 * callPlugin posts a bridge message and waits for the evaluated answer that carries the same
 * callback ID.
 */
package com.raltatia.gamesbundle

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Log
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.MessageHandler
import com.google.android.gms.measurement.AppMeasurementService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

// The host's part, which a phone would give the app: a WebView package, WorkManager, and the
// Firebase SDK's own measurement service bound.

fun startApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
    // Binding the created measurement service under its component name lets the Firebase SDK's
    // bind reach a running service in the test.
    val service = Robolectric.buildService(AppMeasurementService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AppMeasurementService::class.java), service.onBind(Intent("com.google.android.gms.measurement.START"))
    )
    // The analytics tests read logged events from the FA tag, which needs VERBOSE to be kept.
    ShadowLog.setLoggable("FA", Log.VERBOSE)
    // setup drives the activity through create, start, post-create, resume and visible.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun waitFor(condition: () -> Boolean) {
    // Gives up with an IllegalStateException after ten seconds. Between checks it runs the queued
    // main-looper tasks and sleeps 20 ms so background threads can progress.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Sends a page call to the bridge as the web part does, and returns the answer evaluated in the WebView. */
fun MainActivity.callPlugin(pluginId: String, methodName: String, options: String): String {
    val webView = shadowOf(bridge.webView)
    // The nanosecond time gives this call an ID that differs from the earlier calls' IDs, so their
    // answers are not taken for this one.
    val callbackId = System.nanoTime().toString()
    (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
        """{"type":"message","callbackId":"$callbackId","pluginId":"$pluginId","methodName":"$methodName","options":$options}"""
    )
    // The answer is the last script the bridge evaluated in the WebView, once it carries this
    // call's callback ID.
    waitFor { webView.lastEvaluatedJavascript?.contains("\"callbackId\":\"$callbackId\"") == true }
    return webView.lastEvaluatedJavascript
}
