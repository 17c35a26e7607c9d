/*
 * Configures a WebView to host a web app loaded from the remote-config host, sending popups,
 * downloads and links to other hosts to external apps through ACTION_VIEW intents. setup must run
 * first, because it stores the view that setInterface later uses to expose the NativeWrapper
 * object. Camera requests from the page go through handlePermission, which waits for the
 * permission contract on a background coroutine and answers the request on the main thread. The
 * controller observes the activity lifecycle, and on destroy it drops the view, disposes the
 * contract and cancels the scope.
 */
package cz.symerex.symerex

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import cz.symerex.symerex.firebase.RemoteConfig
import cz.symerex.symerex.util.PermissionRequestContract
import cz.symerex.symerex.util.TrisbeeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebViewController(activity: ComponentActivity) : LifecycleObserver {

    private var webView: WebView? = null
    /**
     * Coroutines for permission requests run here; onDestroy cancels it along with their work.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val cameraRequest = PermissionRequestContract(Manifest.permission.CAMERA, activity)

    init {
        // Registering here is what makes onDestroy run when the activity reaches ON_DESTROY.
        activity.lifecycle.addObserver(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setup(webView: WebView, deeplinkUri: Uri?) {
        this.webView = webView
        with(webView) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(true)
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = WebSettings.LOAD_NO_CACHE

            setupCustomUserAgent(this)

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest?) {
                    request ?: return
                    handlePermission(request)
                }

                override fun getDefaultVideoPoster(): Bitmap? {
                    // A blank 10 by 10 bitmap stands in as the poster shown before a video starts.
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
                }

                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {

                    //Handle popup links by opening them in a browser
                    val href = view?.hitTestResult?.extra ?: return false
                    // The link comes from the view's last hit test, so it is the element the user
                    // touched.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
                    webView.context.startActivity(browserIntent)
                    // Returning false means no new window is created, so resultMsg is never sent.
                    return false
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d("PWA_LOG: ", consoleMessage?.message() ?: "---")
                    return super.onConsoleMessage(consoleMessage)
                }
            }

            // Only the web app's own host loads here, where the page reaches NativeWrapper; links to
            // other hosts open in an external app, like popups and downloads.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Only the hosts are compared, so a URL on the same host with another scheme,
                    // port or path still loads in this view.
                    if (request.url.host == Uri.parse(RemoteConfig.hostName).host) return false
                    webView.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }
            }

            // Handling downloads
            setDownloadListener { url, _, _, _, _ ->
                webView.context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                })
            }

            // Loading URL
            val mainUri = Uri.parse(RemoteConfig.hostName)
            // For a deeplink, its encoded path and query replace the main URI's while the scheme
            // and host stay. A deeplink with path /pay and query id=5 loads the configured host at
            // /pay?id=5.
            val loadUri =  if (deeplinkUri == null) {
                mainUri.toString()
            } else {
                mainUri.buildUpon()
                    .encodedPath(deeplinkUri.encodedPath)
                    .encodedQuery(deeplinkUri.encodedQuery)
                    .toString()
            }

            // In non-release builds, a toast shows the final URL for checking deeplinks.
            if (!TrisbeeConfig.isRelease) {
                Toast.makeText(webView.context, loadUri, Toast.LENGTH_LONG).show()
            }

            loadUrl(loadUri)

            if (!TrisbeeConfig.isRelease) {
                // This static switch affects every WebView in the process, not only this one.
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
    }

    private fun setupCustomUserAgent(view: WebView) {
        val initialUserAgent = view.settings.userAgentString
        // The fixed suffix is appended to the device's default string, so the platform's own user
        // agent is kept.
        val extendedUserAgent = initialUserAgent + " [TRISBEE_AN/PayForAndroid;TRISBEE_ENV/release;TRISBEE_AV/v103]"
        view.settings.userAgentString = extendedUserAgent
    }

    fun setInterface(jsInterface: Any) {
        // Before setup or after onDestroy, webView is null and the call does nothing.
        webView?.addJavascriptInterface(jsInterface, "NativeWrapper")
    }

    private fun handlePermission(request: PermissionRequest) {
        request.resources.forEach { resource ->
            when (resource) {
                // Only video capture starts a camera permission request.
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    scope.launch {
                        val result = cameraRequest.requestPermission()
                        withContext(Dispatchers.Main) {
                            if (result) {
                                // Only the camera resource is granted, even if the request listed
                                // others.
                                request.grant(arrayOf(resource))
                            } else {
                                request.deny()
                            }
                        }
                    }
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        // The view is dropped before the contract is disposed and the scope cancelled.
        webView = null
        cameraRequest.dispose()
        scope.cancel()
    }
}
