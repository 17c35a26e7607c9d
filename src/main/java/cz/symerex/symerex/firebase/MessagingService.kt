/*
 * Subclasses FirebaseMessagingService so Firebase Cloud Messaging can deliver its callbacks to the
 * app.
 */
package cz.symerex.symerex.firebase

import com.google.firebase.messaging.FirebaseMessagingService

class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
    }
}
