/*
 * Runs a QR scan on the back camera. initializeQrScan stores the lifecycle owner, preview view and
 * callback, replaces the scanner and requests the camera provider. When the provider future
 * completes on the main thread, the preview and analysis use cases are bound to the lifecycle, and
 * frames go to ML Kit on a background thread. The first decoded value closes the scanner and is
 * passed to onDetect, and setTorch acts only once a camera is bound.
 */
package cz.symerex.symerex.qrscanner

import android.annotation.SuppressLint
import android.content.Context
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

class QrScanControllerImpl : QrScanController {
    private val preview: Preview = createPreview()
    private val cameraSelector: CameraSelector = createCameraSelector()
    private var qrBarcodeScanner: BarcodeScanner = createBarcodeScanner()
    /**
     * Set by each initializeQrScan, so reading it before the first call throws.
     */
    private lateinit var cameraProvider: ListenableFuture<ProcessCameraProvider>
    private lateinit var imageAnalysis: ImageAnalysis
    /**
     * Null until the provider future completes and binding runs, and setTorch does nothing
     * meanwhile.
     */
    private var camera: Camera? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var previewView: PreviewView? = null
    private var onDetect: ((code: String) -> Unit)? = null

    override fun initializeQrScan(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        previewView: PreviewView,
        onDetect: (code: String) -> Unit,
    ) {
        this.lifecycleOwner = lifecycleOwner
        this.previewView = previewView
        this.onDetect = onDetect
        // Each initialization scans with a fresh scanner, because a detection closes the last one.
        qrBarcodeScanner.close()
        qrBarcodeScanner = createBarcodeScanner()
        cameraProvider = createCameraProvider(context)
        imageAnalysis = createImageAnalysis(size = Size(previewView.width, previewView.height))
        provideCamera(context)
    }

    override fun setTorch(isOn: Boolean) {
        camera?.let { camera ->
            if (camera.cameraInfo.hasFlashUnit()) {
                camera.cameraControl.enableTorch(isOn)
            }
        }
    }

    private fun provideCamera(context: Context) {
        cameraProvider.addListener({
            // Runs on the main executor once the future has completed, so get() returns without
            // blocking.
            startCamera(cameraProvider = cameraProvider.get())
        }, ContextCompat.getMainExecutor(context))

        // The lambda reads qrBarcodeScanner on each frame, so it always uses the scanner that is
        // current at that moment.
        imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor()) { imageProxy: ImageProxy ->
            processImageProxy(barcodeScanner = qrBarcodeScanner, imageProxy = imageProxy)
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun processImageProxy(
        barcodeScanner: BarcodeScanner,
        imageProxy: ImageProxy,
    ) {
        // The proxy is closed only when the ML Kit task completes, so with keep-only-latest no
        // newer frame is analyzed until then.
        imageProxy.image!!.let { image ->
            val inputImage =
                InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees)
            barcodeScanner.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    barcodes.firstOrNull()?.let { barcode -> barcode.rawValue?.let(::onSuccessDetection) }
                }.addOnFailureListener { exception ->
                    onErrorDetection(exception)
                }.addOnCompleteListener {
                    imageProxy.close()
                }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun startCamera(cameraProvider: ProcessCameraProvider) {
        // Unbinding first lets a repeated initialization bind the use cases again, possibly to a
        // different lifecycle owner.
        cameraProvider.unbindAll()
        val lifecycleOwner = lifecycleOwner
        if (lifecycleOwner != null) {
            camera =
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageAnalysis,
                )
            // The surface provider is attached after binding, and it is null if no preview view
            // has been stored.
            preview.surfaceProvider = previewView?.surfaceProvider
        }
    }

    private fun onSuccessDetection(value: String) {
        // The scanner is closed after the first decoded value, so frames analyzed later can no
        // longer be decoded until the next initialization.
        qrBarcodeScanner.close()
        onDetect?.invoke(value)
    }

    /**
     * A failed frame is not reported, but its proxy is still closed by the complete listener, so
     * analysis moves on to the next frame.
     */
    private fun onErrorDetection(e: Throwable) {
    }
}
