package cz.symerex.symerex

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start, an example and not a test: Robolectric plays the device. It starts MainActivity from
 * the manifest's launcher intent, or with a VIEW intent when a link is given, lets the main looper
 * run, and prints what the WebView loaded and the JavaScript interfaces it holds.
 * Run: mvn -q test-compile exec:exec@start [-Dlink=https://host/path?query]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty(LINK)?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val webView = activity.findViewById<WebView>(R.id.webview)
        println("Loaded: ${shadowOf(webView).lastLoadedUrl}")
        val bridge = shadowOf(webView).getJavascriptInterface("NativeWrapper")
        val methods = bridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
        println("JavaScript interface NativeWrapper: ${methods.map { it.name }.sorted().joinToString()}")
    }

    companion object {
        private const val LINK = "start.link"

        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull { it.isNotBlank() }?.let { System.setProperty(LINK, it) }
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
