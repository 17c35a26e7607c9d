// Stand-in for Firebase Cloud Messaging's service, which needs Google's servers: a messaging event
// that carries a "token" extra hands the refreshed token to onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the token is read, whereas Firebase Cloud Messaging also delivers messages through
        // this service.
        intent?.takeIf { it.action == "com.google.firebase.MESSAGING_EVENT" }?.getStringExtra("token")?.let(::onNewToken)
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
