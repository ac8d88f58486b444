package com.raltatia.gamesbundle

import android.app.Activity
import com.google.firebase.FirebaseApp

object DependencyManager {
    /**
     * Sets up the SDKs that the plugins use: Firebase takes its options from the google-services
     * strings in res. Calling it again keeps the app already set up.
     */
    fun initialize(activity: Activity) {
        // The start test checks that a Firebase app exists after this call.
        FirebaseApp.initializeApp(activity)
    }
}
