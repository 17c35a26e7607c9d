package cz.symerex.symerex.qrscanner

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

interface QrScanController {
    /**
     * onDetect receives the raw text of a frame's first QR code.
     */
    fun initializeQrScan(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        previewView: PreviewView,
        onDetect: (String) -> Unit,
    )

    fun setTorch(isOn: Boolean)
}
