/*
 * Checks that the manifest routes the Firebase messaging event action to MessagingService, and
 * that the service, started with a token extra, handles the event and stops itself.
 */
package cz.symerex.symerex

import android.content.Intent
import cz.symerex.symerex.firebase.MessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagingServiceTest : AppTest() {
    @Test
    fun messagingEventWithARefreshedTokenReachesMessagingService() {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() fails if no service, or more than one, answers the action.
        val receiver = app.packageManager.queryIntentServices(event, 0).single().serviceInfo
        assertEquals(MessagingService::class.java.name, receiver.name)

        val service = Robolectric.buildService(MessagingService::class.java, event.putExtra("token", "t-1")).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
