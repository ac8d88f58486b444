package com.raltatia.gamesbundle

import java.net.HttpURLConnection
import java.net.URL

object RequestSender {
    /**
     * Sends the requests, all for one URL, as one POST with the first one's headers and the JSON
     * array of their bodies. Blocks; true on a 2xx answer, false on any other answer or error.
     */
    fun sendHttpRequest(requests: List<PendingRequest>): Boolean = try {
        // An empty list throws here, and the catch turns that into false.
        val connection = URL(requests.first().url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            requests.first().headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Bodies are joined as they are, so each must already be JSON: bodies 0 and 1 go as
            // [0,1].
            connection.outputStream.use { it.write(requests.joinToString(",", "[", "]") { request -> request.body }.toByteArray()) }
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        false
    }
}
