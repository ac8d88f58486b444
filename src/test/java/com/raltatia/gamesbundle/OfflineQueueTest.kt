/*
 * Exercises the offline queue against a local TestServer. OfflineSenderPlugin.send stores a
 * request and posts it at once, and InternetCheckWorker, run through the WorkManager test driver,
 * drains what is left. Tests read the queue through their own PendingRequestManager, which shares
 * the SharedPreferences store with the plugin and the worker. They compare it with what the server
 * recorded as path, Content-Type and body.
 */
package com.raltatia.gamesbundle

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline queue: the page's send and the background drain. */
@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    /**
     * A new server per test, on a free port; tearDown stops it.
     */
    private val server = TestServer()
    private lateinit var activity: MainActivity
    private lateinit var queue: PendingRequestManager

    @Before
    fun setUp() {
        activity = startApp().get()
        queue = PendingRequestManager(activity)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun sendPostsTheBodyAndEmptiesTheQueue() {
        val answer = activity.callPlugin("OfflineSenderPlugin", "send", """{"url":"${server.url("/events")}","body":"{\"a\":1}"}""")
        assertTrue(answer, answer.contains("\"success\":true"))
        waitFor { server.received.isNotEmpty() && queue.getAllRequests().isEmpty() }
        // The single body arrives wrapped in a JSON array, with Content-Type application/json set
        // by the plugin.
        assertEquals(listOf(listOf("/events", "application/json", """[{"a":1}]""")), server.received)
    }

    @Test
    fun sendRejectsAMissingUrlOrBody() {
        assertTrue(activity.callPlugin("OfflineSenderPlugin", "send", """{"body":"{}"}""").contains("url is required"))
        assertTrue(activity.callPlugin("OfflineSenderPlugin", "send", """{"url":"${server.url("/")}"}""").contains("body is required"))
    }

    @Test
    fun aFailedSendStaysStoredAndReschedulesTheCheck() {
        val workManager = WorkManager.getInstance(activity)
        // Cancels the startup's check so that the enqueued state awaited below can only come from
        // the failed send.
        workManager.cancelAllWork()
        activity.callPlugin("OfflineSenderPlugin", "send", """{"url":"${server.url("/fail")}","body":"1"}""")
        waitFor { workManager.getWorkInfosForUniqueWork("InternetCheckWork").get().any { it.state == WorkInfo.State.ENQUEUED } }
        // The stored request keeps the application/json header the plugin added.
        assertEquals(listOf(PendingRequest(server.url("/fail"), mapOf("Content-Type" to "application/json"), "1")), queue.getAllRequests())
    }

    /** Runs the one-time check that the start scheduled, as WorkManager does once a network is connected. */
    private fun runCheck(): WorkInfo {
        val workManager = WorkManager.getInstance(activity)
        // Picks the one-time run among the works tagged with the worker's class, skipping the
        // periodic one; single fails unless exactly one matches.
        val run = workManager.getWorkInfosByTag(InternetCheckWorker::class.java.name).get().single { it.periodicityInfo == null }
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(run.id)
        return workManager.getWorkInfoById(run.id).get()!!
    }

    @Test
    fun drainsTheQueueInBatchesOf25PerUrl() {
        repeat(30) { queue.addRequest(PendingRequest(server.url("/a"), emptyMap(), "$it")) }
        repeat(2) { queue.addRequest(PendingRequest(server.url("/b"), emptyMap(), "$it")) }
        assertEquals(WorkInfo.State.SUCCEEDED, runCheck().state)
        // Thirty requests to /a go as batches of 25 and then 5, followed by the two for /b in one
        // batch. Splitting a body like [0,1] on commas gives its batch size.
        assertEquals(listOf("/a" to 25, "/a" to 5, "/b" to 2), server.received.map { it[0] to it[2]!!.split(',').size })
        // The first batch holds the first 25 requests stored, in the order they were added.
        assertEquals("[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24]", server.received[0][2])
        assertTrue(queue.getAllRequests().isEmpty())
    }

    @Test
    fun aFailingUrlKeepsItsRequestsAndRetriesWhileOthersAreSent() {
        queue.addRequest(PendingRequest(server.url("/fail"), emptyMap(), "1"))
        queue.addRequest(PendingRequest(server.url("/b"), emptyMap(), "2"))
        val run = runCheck()
        // ENQUEUED after one attempt means the worker asked for a retry once /fail answered 500.
        assertEquals(WorkInfo.State.ENQUEUED to 1, run.state to run.runAttemptCount)
        // /fail is tried before /b, in stored order, and its failure does not stop /b from being
        // sent.
        assertEquals(listOf("/fail", "/b"), server.received.map { it[0] })
        assertEquals(listOf(server.url("/fail")), queue.getAllRequests().map { it.url })
    }

    @Test
    fun aCheckDuringTheImmediateSendDoesNotSendTheRequestAgain() {
        // /slow keeps the immediate send waiting half a second, so the check below runs while that
        // send is still in progress; one received request shows it was not sent twice.
        activity.callPlugin("OfflineSenderPlugin", "send", """{"url":"${server.url("/slow")}","body":"1"}""")
        waitFor { server.received.isNotEmpty() }
        runCheck()
        assertEquals(1, server.received.size)
    }

    @Test
    fun anEmptyQueueSucceedsAndCancelsTheCheck() {
        // With nothing stored, the run succeeds and the periodic InternetCheckWork ends up
        // cancelled.
        assertEquals(WorkInfo.State.SUCCEEDED, runCheck().state)
        val check = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("InternetCheckWork").get().single()
        assertEquals(WorkInfo.State.CANCELLED, check.state)
    }
}
