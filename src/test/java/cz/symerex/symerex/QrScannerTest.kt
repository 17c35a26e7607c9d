/*
 * Drives the QR scanner activity and its scan controller against a camera whose picture is a PNG
 * file named by the camera.picture system property. The tests grant or refuse the camera
 * permission. They then check what reaches the page, the no-permission layout, the torch, the back
 * button and how many codes one initialization decodes.
 */
package cz.symerex.symerex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.symerex.symerex.NativeComponentsActivity.Companion.Component
import cz.symerex.symerex.qrscanner.QrScanControllerImpl
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class QrScannerTest : AppTest() {
    /** Shows the stand-in camera a picture: a QR code of the text, or a blank page. */
    private fun showCamera(text: String?) {
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB).apply { graphics.fillRect(0, 0, 240, 240) }
        // Every set module of the 240×240 matrix is painted black (RGB 0); with null text the
        // picture stays blank.
        text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }?.let { code ->
            for (x in 0 until 240) for (y in 0 until 240) if (code[x, y]) picture.setRGB(x, y, 0)
        }
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        // The file path is passed through a system property, which AppTest clears after each test.
        System.setProperty("camera.picture", file.path)
    }

    private fun launchScanner(intent: Intent = NativeComponentsActivity.getStartIntent(app, Component.QrScanner)) =
        Robolectric.buildActivity(NativeComponentsActivity::class.java, intent).setup()

    private fun Activity.view(id: Int) = findViewById<View>(id)

    /**
     * Reads the torch state of the one camera the provider lists; single() fails if there is none
     * or several.
     */
    private val torchOn get() = ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single().isTorchOn

    @Test
    fun scannedCodeFromNavigateToScannerReachesThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The text contains quotes, so the test also checks that they are escaped inside the JSON
        // passed to provideScannedCode.
        showCamera("https://pay.example/t?id=\"7\"")
        val main = launchMain()
        main.callBridge("navigateToScanner")
        val started = shadowOf(main).nextStartedActivityForResult
        val scanner = launchScanner(started.intent).get()
        // The scanner finishes itself once it decodes a code. Its result is then passed back by
        // hand, because the two activities are built separately.
        idleUntil { scanner.isFinishing }

        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("""provideScannedCode({"data":"https://pay.example/t?id=\"7\""});""", shadowOf(main.webView).lastEvaluatedJavascript)
    }

    @Test
    fun scannerOpensAtTheQrScannerByDefault() {
        // An intent without the component argument still lands on the QR scanner destination.
        val scanner = launchScanner(Intent(app, NativeComponentsActivity::class.java)).get()
        val host = scanner.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(R.id.qrScannerFragment, host.navController.currentDestination?.id)
    }

    @Test
    fun deniedCameraShowsTheNoPermissionLayoutAndAsksAgainOnReturn() {
        val controller = launchScanner()
        val scanner = controller.get()
        val asked = shadowOf(scanner).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contentEquals(arrayOf(Manifest.permission.CAMERA)))
        // With the camera not granted, the scanner asks at start; refusing shows the panel and
        // hides the flash button.
        scanner.answerPermissionRequest(granted = false)
        idleUntil { scanner.view(R.id.layoutNoPermissions).visibility == View.VISIBLE }
        assertEquals(View.GONE, scanner.view(R.id.btnFlash).visibility)

        scanner.view(R.id.btnSettings).performClick()
        val settings = shadowOf(scanner).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", settings.action to settings.dataString)

        // Pausing and resuming makes the scanner ask again, which shows up as a new request
        // object.
        controller.pause().resume()
        assertTrue(shadowOf(scanner).lastRequestedPermission !== asked)
    }

    @Test
    fun flashButtonTogglesTheTorch() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = launchScanner().get()
        scanner.view(R.id.btnFlash).performClick()
        // The torch state changes asynchronously, so each press is followed by polling.
        idleUntil { torchOn }
        scanner.view(R.id.btnFlash).performClick()
        idleUntil { !torchOn }
    }

    @Test
    fun backButtonClosesWithoutAResultAlsoOnARecreatedView() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = launchScanner().get()
        val host = scanner.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val fragment = host.childFragmentManager.primaryNavigationFragment!!
        // Detaching and attaching the fragment recreates its view, so the click goes to the back
        // button of the new view.
        host.childFragmentManager.beginTransaction().detach(fragment).commitNow()
        host.childFragmentManager.beginTransaction().attach(fragment).commitNow()
        scanner.view(R.id.btnBack).performClick()
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }

    @Test
    fun pictureWithoutACodeGivesNoResult() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        showCamera(null)
        val scanner = launchScanner().get()
        // Half a second of looper time without a decode must leave the scanner open.
        val until = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > until }
        assertFalse(scanner.isFinishing)
    }

    @Test
    fun eachInitializationDecodesOneCode() {
        showCamera("first")
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val detected = mutableListOf<String>()
        val controller = QrScanControllerImpl()
        // Drives the controller directly, with a resumed lifecycle owner and a fresh preview each
        // time.
        controller.initializeQrScan(owner, app, PreviewView(app, null)) { detected += it }
        idleUntil { detected.isNotEmpty() }
        // Runs 300 ms more to show that the first initialization delivers just one code, although
        // the camera keeps showing it.
        val until = System.currentTimeMillis() + 300
        idleUntil { System.currentTimeMillis() > until }
        assertEquals(listOf("first"), detected)

        showCamera("second")
        controller.initializeQrScan(owner, app, PreviewView(app, null)) { detected += it }
        idleUntil { detected.size == 2 }
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        assertEquals(listOf("first", "second"), detected)
    }
}
