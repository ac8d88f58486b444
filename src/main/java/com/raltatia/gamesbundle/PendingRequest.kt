/*
 * Queued HTTP call's URL, headers and body; two requests are equal when all three match.
 */
package com.raltatia.gamesbundle

data class PendingRequest(
    val url: String,
    val headers: Map<String, String>,
    val body: String
)
