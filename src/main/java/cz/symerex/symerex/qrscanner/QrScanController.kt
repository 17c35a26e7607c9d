/*
 * Declares the scan controller contract and top-level builders for the pieces an implementation
 * wires together: the CameraX preview and analysis use cases, a back-camera selector, a QR-only ML
 * Kit scanner and the camera provider future.
 */
package cz.symerex.symerex.qrscanner

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

interface QrScanController {
    /**
     * Starts camera preview and frame analysis tied to the given lifecycle; onDetect receives the
     * raw text of a decoded QR code.
     */
    fun initializeQrScan(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        previewView: PreviewView,
        onDetect: (String) -> Unit,
    )

    /**
     * Switches the torch of the camera started by initializeQrScan, if there is one.
     */
    fun setTorch(isOn: Boolean)
}

fun createPreview(): Preview {
    return Preview.Builder().build()
}

fun createCameraSelector(): CameraSelector {
    return CameraSelector.Builder()
        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
        .build()
}

fun createBarcodeScanner(): BarcodeScanner {
    val barcodeScannerOption =
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
    return BarcodeScanning.getClient(barcodeScannerOption)
}

/**
 * STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so slow
 * decoding never builds a queue.
 */
fun createImageAnalysis(size: Size): ImageAnalysis {
    return ImageAnalysis.Builder()
        .setTargetResolution(size)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
}

fun createCameraProvider(context: Context): ListenableFuture<ProcessCameraProvider> {
    return ProcessCameraProvider.getInstance(context)
}
