package com.raltatia.gamesbundle

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's part: Robolectric has no WebView provider for ServiceWorkerController, which the bridge sets up. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Throws if it is ever called; the bridge only sets a client.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = TODO("not used by the bridge")
            // The client is dropped, so no request goes through it.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
