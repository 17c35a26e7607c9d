// Stand-in for Firebase's start-up, which needs the Firebase project's generated settings: it keeps
// the application context that the remote config stand-in reads its defaults with.
package com.google.firebase

import android.content.Context
import androidx.startup.Initializer

class FirebaseInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        applicationContext = context.applicationContext
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()

    companion object {
        lateinit var applicationContext: Context
            private set
    }
}
