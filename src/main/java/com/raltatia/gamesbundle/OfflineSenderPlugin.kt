package com.raltatia.gamesbundle

import android.Manifest
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

@CapacitorPlugin(
    name = "OfflineSenderPlugin", permissions = [
        Permission(
            alias = "network",
            strings = [Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET]
        )
    ]
)
class OfflineSenderPlugin : Plugin() {
    private lateinit var requestManager: PendingRequestManager

    /**
     * Work runs on the IO dispatcher because storing and sending requests block.
     */
    private val pluginScope = CoroutineScope(Dispatchers.IO)

    override fun load() {
        super.load()
        // Initialize the request manager
        requestManager = PendingRequestManager(context)
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val url: String = call.getString("url") ?: run {
            call.reject("url is required")
            return
        }
        val body: String = call.getString("body") ?: run {
            call.reject("body is required")
            return
        }

        // Enqueue the request using the provided data
        enqueueRequest(url, mapOf("Content-Type" to "application/json"), body)

        // The call resolves once the request is queued. JavaScript is never told whether delivery
        // succeeded.
        call.resolve()
    }

    fun enqueueRequest(
        url: String,
        headers: Map<String, String>,
        body: String
    ) {
        val request = PendingRequest(url, headers, body)
        pluginScope.launch {
            // The request is stored before the send attempt, so the worker can still send it if
            // this attempt fails. Both take the worker's lock, so the worker never sends it too.
            synchronized(PendingRequestManager::class.java) {
                requestManager.addRequest(request)

                attemptImmediateSend(request)
            }
        }
    }

    private fun attemptImmediateSend(request: PendingRequest) {
        val success = RequestSender.sendHttpRequest(listOf(request))
        if (success) {
            requestManager.removeRequest(request)
        } else {
            // On failure the request stays stored, and the worker retries once a network is
            // connected.
            scheduleInternetCheckWork(context)
        }
    }
}

fun scheduleInternetCheckWork(context: Context) {
    // Both jobs wait until any network is connected.
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    // Periodic work request
    val periodicWorkRequest = PeriodicWorkRequestBuilder<InternetCheckWorker>(15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()

    // Enqueue the periodic work
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "InternetCheckWork",
        ExistingPeriodicWorkPolicy.KEEP,  // Ensure only one periodic job is scheduled
        periodicWorkRequest
    )

    // Non-periodic work request (one-time)
    val oneTimeWorkRequest = OneTimeWorkRequestBuilder<InternetCheckWorker>()
        .setConstraints(constraints)
        .build()

    // Enqueue the one-time work
    WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)

}
