/*
 * Bridges the web layer's analytics calls to Firebase Analytics. initialize turns two consent
 * flags and an optional user id into collection, consent and identity settings on the
 * Firebase.analytics singleton. logEvent converts a JSON parameter object into a Bundle before
 * logging it. The plugin keeps no state of its own, and each method resolves the call once
 * Firebase has been handed the data.
 */
package com.raltatia.gamesbundle

import android.Manifest
import android.os.Bundle
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.google.gson.JsonParser

@CapacitorPlugin(
    name = "FirebaseAnalyticsPlugin",
    permissions = [
        Permission(
            alias = "network",
            strings = [Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET]
        )
    ]
)
class FirebaseAnalyticsPlugin : Plugin() {

    @PluginMethod
    fun initialize(call: PluginCall) {
        // A missing or null flag counts as false, so each consent type is denied unless the caller
        // grants it.
        val analyticsAllowed = call.getBoolean("analyticsAllowed", false) ?: false
        val personalizedAdsAllowed = call.getBoolean("personalizedAdsAllowed", false) ?: false
        val userId = call.getString("userID")

        // Collection is switched on whatever analyticsAllowed says; what Firebase may store is
        // governed by the consent map set next.
        Firebase.analytics.setAnalyticsCollectionEnabled(true)

        // One flag drives all three ad-related types. For example, analyticsAllowed=false with
        // personalizedAdsAllowed=true gives ANALYTICS_STORAGE DENIED and AD_STORAGE, AD_USER_DATA
        // and AD_PERSONALIZATION GRANTED.
        val consentMap = mapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to getConsentStatusForFirebase(analyticsAllowed),
            FirebaseAnalytics.ConsentType.AD_STORAGE to getConsentStatusForFirebase(personalizedAdsAllowed),
            FirebaseAnalytics.ConsentType.AD_USER_DATA to getConsentStatusForFirebase(personalizedAdsAllowed),
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to getConsentStatusForFirebase(personalizedAdsAllowed)
        )
        Firebase.analytics.setConsent(consentMap)

        // setUserId is called only when "userID" is present; an absent key sends nothing for the
        // id.
        userId?.let {
            Firebase.analytics.setUserId(it)
        }

        call.resolve()
    }

    @PluginMethod
    fun logEvent(call: PluginCall) {
        // A missing name rejects the call and returns before anything is logged.
        val eventName = call.getString("name") ?: run {
            call.reject("event name is required")
            return
        }

        // The Capacitor object is turned into a Gson JsonObject by way of its JSON text. Without
        // "parameters" this is null, and the event is logged with an empty Bundle.
        val parametersJson =
            call.getObject("parameters")?.toString()?.let { JsonParser.parseString(it).asJsonObject }

        val params = Bundle().apply {
            parametersJson?.entrySet()?.forEach { entry ->
                val value = entry.value
                // Nested objects, arrays and JSON null are not primitives, so they are dropped
                // without error.
                if (value.isJsonPrimitive) {
                    val primitive = value.asJsonPrimitive
                    when {
                        // Every number becomes a double and every other primitive a string. For
                        // example, {"level": 3, "won": true} gives level=3.0 and won="true".
                        primitive.isNumber -> this.putDouble(entry.key, primitive.asDouble)
                        else -> this.putString(entry.key, primitive.asString)
                    }
                }
            }
        }
        Firebase.analytics.logEvent(eventName, params)
        call.resolve()
    }

    private fun getConsentStatusForFirebase(consent: Boolean): FirebaseAnalytics.ConsentStatus {
        return if (consent) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
    }
}
