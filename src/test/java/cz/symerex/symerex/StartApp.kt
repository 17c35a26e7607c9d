/*
 * Boots the app once under Robolectric and prints what the WebView loaded and the names of the
 * NativeWrapper methods a page can call. main runs it through JUnit and turns the outcome into the
 * exit status.
 */
package cz.symerex.symerex

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JavascriptInterface
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start, an example and not a test: Robolectric plays the device, with AppTest doing its part.
 * It starts MainActivity from the manifest's launcher intent, or with a VIEW intent when a link is
 * given, lets the main looper run, and prints what the WebView loaded and the JavaScript
 * interfaces it holds.
 * Run: mvn -q test-compile exec:exec@start [-Dlink=https://host/path?query]
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher intent keeps its component, so only the action and data change.
        System.getProperty(LINK)?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        val webView = launchMain(intent).webView
        shadowOf(Looper.getMainLooper()).idle()

        println("Loaded: ${shadowOf(webView).lastLoadedUrl}")
        val bridge = shadowOf(webView).getJavascriptInterface("NativeWrapper")
        // Only methods annotated @JavascriptInterface can be called from page scripts.
        val methods = bridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
        println("JavaScript interface NativeWrapper: ${methods.map { it.name }.sorted().joinToString()}")
    }

    companion object {
        private const val LINK = "start.link"

        @JvmStatic
        fun main(args: Array<String>) {
            // Blank arguments are skipped; the first other one becomes the link property that
            // start() reads.
            args.firstOrNull { it.isNotBlank() }?.let { System.setProperty(LINK, it) }
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 1 if any test failed, after the failure traces are printed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
