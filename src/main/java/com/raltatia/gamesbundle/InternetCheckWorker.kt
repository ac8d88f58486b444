/*
 * A background WorkManager job that flushes stored pending requests. It loads them all from
 * PendingRequestManager, groups them by URL and sends each group in batches of up to 25 through
 * RequestSender. A batch is deleted from storage only after its send reports success. The job
 * holds the same class-level lock as OfflineSenderPlugin's enqueueRequest, so an immediate send
 * and this flush never overlap.
 */
package com.raltatia.gamesbundle

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class InternetCheckWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    private val requestManager = PendingRequestManager(context)

    override fun doWork(): ListenableWorker.Result = synchronized(PendingRequestManager::class.java) {
        try {
            val pendingRequests = requestManager.getAllRequests()
            var hasErrors = false

            // Group requests by URL
            val groupedRequests = pendingRequests.groupBy { it.url }

            // Process each group of requests
            if (groupedRequests.isNotEmpty()) {
                groupedRequests.forEach { (_, endpointRequests) ->
                    // Split into chunks of 25
                    val chunks = endpointRequests.chunked(25)

                    // Process each chunk
                    chunks.forEach chunks@{ chunk ->
                        val requestSuccess = RequestSender.sendHttpRequest(chunk)
                        // Removal is per batch. For example, 60 requests to one URL go out as
                        // chunks of 25, 25 and 10, and only the chunks that succeed are deleted.
                        if (requestSuccess) {
                            chunk.forEach { request ->
                                requestManager.removeRequest(request)
                            }
                        } else {
                            hasErrors = true
                            // This leaves only the current chunk's lambda, so later chunks and
                            // other URLs are still tried; a failed chunk stays stored for the next
                            // run.
                            return@chunks
                        }
                    }
                }
            } else {
                // No pending requests, cancel the work
                val workManager = WorkManager.getInstance(context)
                // With nothing stored, the unique periodic job is cancelled.
                // scheduleInternetCheckWork enqueues it again on create, on pause or after a
                // failed immediate send.
                workManager.cancelUniqueWork("InternetCheckWork")
                return Result.success()
            }

            // Any failed chunk, like any exception in the try block, returns retry so WorkManager
            // runs the job again later.
            if (hasErrors) Result.retry() else Result.success()

        } catch (e: Exception) {
            Result.retry()
        }
    }
}
