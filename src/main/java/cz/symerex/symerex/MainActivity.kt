/*
 * Hosts a web app in a WebView and lets its JavaScript reach native features through a bridge
 * object: app settings, app version, permission checks, the QR scanner, biometrics, Google Pay,
 * and a call that reveals the page. onCreate holds the system splash while the view model's auth
 * session status is Unknown. It then sets up DI, payments and remote config and inflates the
 * layout. Only after that, inside a coroutine, does it configure the WebView and attach the
 * bridge. Scanner results return through an activity result launcher and are pushed back to the
 * page by calling its provideScannedCode function.
 */
package cz.symerex.symerex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.stripe.android.PaymentConfiguration

import cz.symerex.symerex.NativeComponentsActivity.Companion.Component
import cz.symerex.symerex.auth.BiometricsController
import cz.symerex.symerex.firebase.RemoteConfig
import cz.symerex.symerex.googlepay.PaymentController
import cz.symerex.symerex.googlepay.GenericGooglePayError
import cz.symerex.symerex.googlepay.toDomainJson
import cz.symerex.symerex.util.TrisbeeConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/**
 * Activity result launchers are fields, so they are registered during construction, before the
 * activity starts, as the result API requires.
 */
class MainActivity : AppCompatActivity() {
    private val paymentController by inject<PaymentController>()
    private val viewModel: MainActivityViewModel by viewModel()

    private val biometricsController = BiometricsController(this)
    private val webViewController = WebViewController(this)

    // Bridge exposed to the JavaScript of the loaded web app
    private val jsInterface = object : Any() {
        // Opens the system details screen for this app, where the user can change its permissions.
        @JavascriptInterface
        fun navigateToAppSettings() {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The settings action needs a package scheme URI that names this app's package.
                data = Uri.fromParts("package", packageName, null)
            }
            startActivity(intent)
            webView.consoleLog("Navigating to appSettings")
        }

        @JavascriptInterface
        fun getVersion(): String {
            webView.consoleLog("Getting app version: version - v103")
            return "v103"
        }

        @JavascriptInterface
        fun navigateToScanner() {
            // The scanner's result comes back to nativeComponentLauncher, which forwards the
            // barcode to onBarcode.
            nativeComponentLauncher.launch(NativeComponentsActivity.getStartIntent(this@MainActivity, Component.QrScanner))
            webView.consoleLog("Launching native qr scanner")
        }

        @JavascriptInterface
        fun isPermissionGranted(type: String): Boolean {
            // Type is matched against PermissionTypes constant names and is case sensitive:
            // "CAMERA" maps to the camera permission, while "camera" or any unknown type returns
            // false without logging.
            val requiredPermission = when (type) {
                PermissionTypes.CAMERA.name -> Manifest.permission.CAMERA
                PermissionTypes.CONTACTS.name -> Manifest.permission.READ_CONTACTS
                else -> return false
            }

            val permissionResult = ContextCompat.checkSelfPermission(this@MainActivity, requiredPermission) == PackageManager.PERMISSION_GRANTED
            webView.consoleLog("Checking permissions: PersmissionType: $type, result: $permissionResult")
            return permissionResult
        }

        // The prompt is shown through fragment transactions, which must run on the main thread.
        @JavascriptInterface
        fun authenticateWithBiometrics(): Boolean = runBlocking(Dispatchers.Main) {
            webView.consoleLog("Authenticating with native biometrics")
            // A thrown exception is recorded to Crashlytics and reported to JavaScript as false,
            // as is a null result.
            runCatching { biometricsController.authenticate() }
                .onFailure { FirebaseCrashlytics.getInstance().recordException(it) }
                .getOrNull() ?: false
        }


        @JavascriptInterface
        fun isGooglePayAvailable(): Boolean {
            // A null answer from the controller counts as unavailable.
            val isGooglePayAvailable = paymentController.isGooglePayAvailable() ?: false
            webView.consoleLog("Checking if googlePay is available - $isGooglePayAvailable")
            return isGooglePayAvailable
        }

        @JavascriptInterface
        fun payUsingGooglePay(amount: Int, currency: String): String = runBlocking {
            webView.consoleLog("Paying with google pay: Amount - $amount, Currency - $currency")
            // Any failure or null JSON makes the page receive GenericGooglePayError instead of a
            // result.
            runCatching { paymentController.pay(amount, currency).toDomainJson() }
                .onFailure { FirebaseCrashlytics.getInstance().recordException(it) }
                .getOrNull()
                ?: GenericGooglePayError
        }

        @JavascriptInterface
        fun init() {
            // revealWebView animates views, so the work is moved to the main thread while the
            // bridge thread waits.
            runBlocking(Dispatchers.Main) {
                webView.consoleLog("Calling init and closing native splash screen")
                revealWebView()
            }
        }
    }

    /**
     * Forwarding happens only for RESULT_OK with a component argument. valueOf throws if that
     * argument names no Component constant.
     */
    private val nativeComponentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val resultIntent = it.data
            val componentArgument = resultIntent?.extras?.getString(NativeComponentsActivity.COMPONENT_ARG)?.let { arg -> Component.valueOf(arg) }
            when (componentArgument) {
                Component.QrScanner -> this.onBarcode(resultIntent?.extras?.getString(NativeComponentsActivity.BARCODE_RESULT_ARG))
                else -> Unit
            }
        }
    }

    /**
     * The grant outcome is not handled here, and isPermissionGranted reads the current state
     * whenever it is called.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /**
     * Returns false, meaning hold drawing, while the status is Unknown. Within this activity it is
     * used only through the splash keep condition.
     */
    private val requestKeptStatus = ViewTreeObserver.OnPreDrawListener {
        when (viewModel.authSessionStatus.value) {
            is AuthSessionStatus.Unknown ->  false
            else -> true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is registered as a lifecycle observer so it receives this activity's
        // lifecycle events.
        this.lifecycle.addObserver(viewModel)
        // The splash stays while the status is Unknown, that is while the listener holds drawing back.
        installSplashScreen().apply{
            setKeepOnScreenCondition {
                !requestKeptStatus.onPreDraw()
            }
        }
        loadKoinActivityModule()
        PaymentConfiguration.init(this, TrisbeeConfig.GooglePay.stripePublicKey)
        // Runs after the Stripe publishable key is set, and test mode follows the debug flag.
        paymentController.init("cs", "TRISBEE", isTest = TrisbeeConfig.isDebug)

        RemoteConfig.setup()

        setContentView(R.layout.activity_main)

        // Non-release builds wait for the remote config fetch before loading the page. With no
        // connection they show a toast and continue without waiting. A null fetchTask awaits
        // nothing.
        lifecycleScope.launch {
            if (!TrisbeeConfig.isRelease) {
                when {
                    !isConnectionAvailable() -> Toast.makeText(this@MainActivity, getString(R.string.error_no_internet_connection), Toast.LENGTH_LONG).show()
                    else -> RemoteConfig.fetchTask?.await()
                }
            }

            // The intent's data URI is handed to setup, and it may be null.
            webViewController.setup(webView, intent?.data)
            webViewController.setInterface(jsInterface)
        }
    }

    /**
     * Bridge methods call this from a non-UI thread, so evaluateJavascript is launched on Main.
     * JSONObject.quote turns the message into a valid JS string literal, so a message containing a
     * double quote becomes \" rather than breaking the script.
     */
    fun WebView.consoleLog(message: String, coroutineScope: CoroutineScope = this@MainActivity.lifecycleScope) {
        coroutineScope.launch(Dispatchers.Main) { evaluateJavascript("console.log(${JSONObject.quote("\uD83D\uDCF1 NativeAppLog: $message")})", null) }
    }

    private fun isConnectionAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    private fun onBarcode(barcode: String?) {
        // Null, empty or whitespace-only results are dropped, and the page is not called.
        if (barcode.isNullOrBlank()) return

        // Serialising to JSON makes the barcode arrive in JavaScript as an object literal argument
        // instead of raw text.
        val barcodeJson = Json.encodeToString(QrResultJsonData(barcode))
        webView.consoleLog("Sending result from native scanner to provideScannedCode callback: result - $barcodeJson")
        webView.evaluateJavascript("""provideScannedCode($barcodeJson);""", null)
    }

    /**
     * Fades the splash view out over 300 ms, then sets it to GONE and shows the WebView. The
     * splash is kept until the page calls init.
     */
    internal fun revealWebView() {
        findViewById<View>(R.id.splash).animate().alpha(0f).setDuration(300).withEndAction {
            findViewById<View>(R.id.splash).visibility = View.GONE
            webView.visibility = View.VISIBLE
        }.start()
    }

    override fun onNavigateUp(): Boolean {
        return findNavController(R.id.nav_host_fragment).navigateUp()
    }

    fun requestPermissions(permissions: Array<out String>) {
        // The spread copies the Array<out String> into the Array<String> that the launcher
        // expects.
        requestPermissionsLauncher.launch(arrayOf(*permissions))
    }

    fun startQrScannerScreen() {
        // Started without a launcher, so its result never reaches onBarcode.
        startActivity(NativeComponentsActivity.getStartIntent(this, Component.QrScanner))
    }

    override fun onBackPressed() {
        // Back steps through the page's history first and only closes the activity when none is
        // left.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is released before the activity is torn down.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Looked up on each access rather than cached, so it is only valid after setContentView.
     */
    private val webView: WebView get() = findViewById(R.id.webview)

    private fun loadKoinActivityModule() {
        val activityModule = module {
            // Each new activity replaces the last one, so a recreated activity can register itself.
            single<ComponentActivity>(override = true) { this@MainActivity }
        }
        loadKoinModules(activityModule)
    }
}
