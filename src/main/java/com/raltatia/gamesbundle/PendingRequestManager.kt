package com.raltatia.gamesbundle

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The requests not sent yet, stored as JSON in SharedPreferences, so that the plugin and the
 * worker, each with its own instance, share one queue. Each read-modify-write takes the lock on
 * this class, which the worker holds while it drains the queue, and the plugin while it stores and
 * sends a request.
 */
class PendingRequestManager(context: Context) {
    private val preferences = context.getSharedPreferences("pending_requests", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The TypeToken keeps the element type, so Gson builds PendingRequest objects, not maps.
     */
    private val listType = object : TypeToken<List<PendingRequest>>() {}.type

    /**
     * With nothing stored yet, this gives an empty list.
     */
    fun getAllRequests(): List<PendingRequest> = synchronized(PendingRequestManager::class.java) {
        preferences.getString("requests", null)?.let { gson.fromJson<List<PendingRequest>>(it, listType) } ?: emptyList()
    }

    /**
     * Appends at the end, so the queue keeps the order requests were added in.
     */
    fun addRequest(request: PendingRequest) = update { it + request }

    /** Removes one stored request equal to the given one. */
    fun removeRequest(request: PendingRequest) = update { it - request }

    private fun update(change: (List<PendingRequest>) -> List<PendingRequest>) {
        synchronized(PendingRequestManager::class.java) {
            // getAllRequests takes the same lock again; JVM monitors are reentrant, so this does
            // not block.
            preferences.edit().putString("requests", gson.toJson(change(getAllRequests()))).apply()
        }
    }
}
