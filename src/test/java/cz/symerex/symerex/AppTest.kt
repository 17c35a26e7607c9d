/*
 * Shared base for the app tests. After each test it stops Koin and resets the Google Pay
 * launcher's static flags and the camera picture property, so no state leaks into the next test.
 * Its helpers launch MainActivity, call NativeWrapper methods by name, answer permission requests
 * and pump the main looper until a condition holds.
 */
package cz.symerex.symerex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import androidx.startup.InitializationProvider
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Runs the app as Android does: the manifest's start-up provider before any activity, MainActivity
 * from the launcher intent, NativeWrapper called on a thread of its own while the main looper runs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    @After
    fun stopApp() {
        stopKoin()
        GooglePayPaymentMethodLauncher.readyToPay = false
        GooglePayPaymentMethodLauncher.sheetResult = GooglePayPaymentMethodLauncher.Result.Canceled
        System.clearProperty("camera.picture")
    }

    fun launchMain(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    val MainActivity.webView: WebView get() = findViewById(R.id.webview)

    fun MainActivity.startBridge(method: String, vararg args: Any): CompletableFuture<Any?> {
        val bridge = shadowOf(webView).getJavascriptInterface("NativeWrapper")
        // Matches by name alone; single() fails if the bridge has no method or several overloads
        // of that name.
        val call = bridge.javaClass.methods.single { it.name == method }
        // supplyAsync runs on the common pool; if the method throws, reflection wraps the error in
        // InvocationTargetException and the future completes exceptionally.
        return CompletableFuture.supplyAsync { call.invoke(bridge, *args) }
    }

    fun MainActivity.callBridge(method: String, vararg args: Any): Any? =
        startBridge(method, *args).also { idleUntil { it.isDone } }.get()

    /** Answers the activity's last permission request the way the system does. */
    fun Activity.answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
        // Calls the non-public Activity method the platform uses to deliver permission answers, so
        // the activity's own result handling runs.
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, this, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer),
        )
    }

    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // Runs everything due on the main looper; the short sleep gives background threads
            // time to post more work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
