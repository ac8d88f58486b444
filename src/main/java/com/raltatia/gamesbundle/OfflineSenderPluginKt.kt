@file:JvmName("OfflineSenderPluginKt")

package com.raltatia.gamesbundle

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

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
