/*
 * Exercises MainActivity through its public surface and its WebView. It checks the loaded URL,
 * user agent and toasts at start, the splash gate on the auth status, the NativeWrapper bridge
 * calls, and the WebView clients' handling of permissions, external links, downloads, console
 * output and back navigation. Each test launches a fresh activity through AppTest and inspects it
 * with Robolectric shadows.
 */
package cz.symerex.symerex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.russhwolf.settings.coroutines.FlowSettings
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

class MainActivityTest : AppTest() {
    /**
     * The host MainActivity is expected to load; every expected page URL here is built on it.
     */
    private val host = "http://localhost:8080/"

    @Test
    fun startLoadsTheConfiguredHostInTheSetUpWebView() {
        val webView = launchMain().webView
        assertEquals(host, shadowOf(webView).lastLoadedUrl)
        assertTrue(ShadowToast.showedToast(host))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The WebView's own user agent is kept and the app's tags are appended, so only the end is
        // compared.
        assertTrue(webView.settings.userAgentString.endsWith("[TRISBEE_AN/PayForAndroid;TRISBEE_ENV/release;TRISBEE_AV/v103]"))
    }

    @Test
    fun deepLinkLoadsItsPathAndQueryOnTheConfiguredHost() {
        // The link's own host is dropped; its path and query move onto the configured host with
        // their percent-escapes left as they are.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/orders/a%26b?q=x%2By%26z"))
        val activity = launchMain(link.setClass(app, MainActivity::class.java))
        assertEquals("${host}orders/a%26b?q=x%2By%26z", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun offlineStartShowsTheNoConnectionToastAndStillLoads() {
        // A null active network is how the shadow connectivity manager reports being offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = launchMain()
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_no_internet_connection)))
        assertEquals(host, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun splashIsHeldUntilTheAuthSessionStatusIsKnown() {
        val stored = GlobalContext.get().get<FlowSettings>()
        val readable = MutableStateFlow(false)
        // Delegates everything to the real settings except the session flow, which emits nothing
        // until readable turns true.
        val slowSettings = object : FlowSettings by stored {
            override fun getStringOrNullFlow(key: String) = flow {
                readable.first { it }
                emitAll(stored.getStringOrNullFlow(key))
            }
        }
        // Replaces the settings in Koin before launch, so the activity built next resolves the
        // slow version.
        loadKoinModules(module(override = true) { single<FlowSettings> { slowSettings } })
        val treeObserver = launchMain().window.decorView.viewTreeObserver

        // dispatchOnPreDraw returns true when a listener cancels the draw, and that is how the
        // splash stays up while the status is Unknown.
        assertTrue("drawing is held back", treeObserver.dispatchOnPreDraw())
        readable.value = true
        // Once the session emits, the status leaves Unknown and a later pre-draw lets drawing go
        // ahead.
        idleUntil { !treeObserver.dispatchOnPreDraw() }
    }

    @Test
    fun initFadesTheSplashOutAndShowsTheWebView() {
        val activity = launchMain()
        activity.callBridge("init")
        // Moves the paused main looper's clock 400 ms ahead, so the delayed splash and WebView
        // steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun getVersionAnswersAndLogsToThePageConsole() {
        val activity = launchMain()
        assertEquals("v103", activity.callBridge("getVersion"))
        // The page log is posted to the main thread, so the looper runs before the evaluated
        // script is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "console.log(\"\uD83D\uDCF1 NativeAppLog: Getting app version: version - v103\")",
            shadowOf(activity.webView).lastEvaluatedJavascript,
        )
    }

    @Test
    fun navigateToAppSettingsOpensThisAppsDetails() {
        val activity = launchMain()
        activity.callBridge("navigateToAppSettings")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
    }

    @Test
    fun isPermissionGrantedChecksCameraAndContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchMain()
        assertEquals(true, activity.callBridge("isPermissionGranted", "CAMERA"))
        assertEquals(false, activity.callBridge("isPermissionGranted", "CONTACTS"))
    }

    @Test
    fun unknownPermissionTypeIsFalseAndNotLogged() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launchMain()
        // Type names match case-sensitively and only known types count: "camera" and LOCATION
        // answer false although both permissions are granted, and no page log is written for them.
        assertEquals(false, activity.callBridge("isPermissionGranted", "camera"))
        assertEquals(false, activity.callBridge("isPermissionGranted", "LOCATION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun blankOrMissingScanResultNeverReachesThePage() {
        val activity = launchMain()
        activity.callBridge("navigateToScanner")
        // The request's intent is needed to deliver a matching result.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(Looper.getMainLooper()).idle()
        // This is the script evaluated before any result, so any later page call would change it.
        val before = shadowOf(activity.webView).lastEvaluatedJavascript
        // A blank barcode and a missing barcode both arrive with RESULT_OK and the QrScanner
        // component name.
        for (barcode in listOf(" ", null)) {
            val result = Intent().putExtra(NativeComponentsActivity.COMPONENT_ARG, "QrScanner").putExtra(NativeComponentsActivity.BARCODE_RESULT_ARG, barcode)
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(before, shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun pageCameraRequestAsksForThePermissionThenDeniesOrGrants() {
        val activity = launchMain()
        val chrome = shadowOf(activity.webView).webChromeClient
        // Remembers the previous request so each loop pass can tell when the page's request has
        // produced a new one.
        var request = shadowOf(activity).lastRequestedPermission
        for (granted in listOf(false, true)) {
            var answer: Boolean? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(host)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                // A grant counts as true only when exactly the video-capture resource is granted;
                // anything else records false.
                override fun grant(resources: Array<out String>) { answer = resources.contentEquals(arrayOf(RESOURCE_VIDEO_CAPTURE)) }
                override fun deny() { answer = false }
            })
            val previous = request
            // The permission request is made asynchronously, so this waits until the activity
            // records a new one; !== compares identity.
            idleUntil { shadowOf(activity).lastRequestedPermission.also { request = it } !== previous }
            assertTrue(request.requestedPermissions.contentEquals(arrayOf(Manifest.permission.CAMERA)))
            // The first pass denies and the second grants; the page request must follow the system
            // answer each time.
            activity.answerPermissionRequest(granted)
            idleUntil { answer != null }
            assertEquals(granted, answer)
        }
    }

    @Test
    fun otherHostsPopupLinksAndDownloadsOpenInExternalApps() {
        val activity = launchMain()
        val client = shadowOf(activity.webView).webViewClient
        fun follow(url: String) = client.shouldOverrideUrlLoading(activity.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // false lets the WebView itself load links on the configured host.
        assertFalse(follow("${host}orders"))
        // true means the WebView skipped the link and an external activity was started for it.
        assertTrue(follow("https://example.org/shop"))
        assertEquals(Uri.parse("https://example.org/shop"), shadowOf(activity).nextStartedActivity.data)

        // The popup target comes from the hit test, as when a tapped link asks for a new window;
        // returning false means no window is created.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/popup"))
        assertFalse(shadowOf(activity.webView).webChromeClient.onCreateWindow(activity.webView, false, true, null))
        assertEquals(Uri.parse("https://example.org/popup"), shadowOf(activity).nextStartedActivity.data)

        // A download opens a VIEW intent on its URL instead of downloading inside the app.
        shadowOf(activity.webView).downloadListener.onDownloadStart("https://example.org/invoice.pdf", "", "", "application/pdf", 1)
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.org/invoice.pdf"), download.action to download.data)
    }

    @Test
    fun consoleMessagesAreLoggedAndBackWalksTheWebHistoryFirst() {
        val activity = launchMain()
        shadowOf(activity.webView).webChromeClient.onConsoleMessage(ConsoleMessage("hello", "app.js", 1, ConsoleMessage.MessageLevel.LOG))
        // Console messages are logged under the tag "PWA_LOG: " with the message text alone.
        assertEquals("hello", ShadowLog.getLogsForTag("PWA_LOG: ").single().msg)

        shadowOf(activity.webView).setCanGoBack(true)
        // Back goes to the previous page while the WebView has history, and finishes the activity
        // only when it has none.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun publicCallsRequestPermissionsOpenTheScannerAndNavigateUp() {
        val activity = launchMain()
        // Several permissions are asked for in one request, in the order given.
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS))
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contentEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)))

        activity.startQrScannerScreen()
        val scanner = shadowOf(activity).nextStartedActivity
        assertEquals(NativeComponentsActivity::class.java.name, scanner.component?.className)
        assertEquals("QrScanner", scanner.getStringExtra(NativeComponentsActivity.COMPONENT_ARG))

        assertFalse(activity.onNavigateUp())
    }
}
