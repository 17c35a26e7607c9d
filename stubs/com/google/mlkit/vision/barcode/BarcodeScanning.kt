// Stand-in for ML Kit's barcode scanner, which decodes in a native library that can't load here:
// ZXing decodes the Y plane of the image, finding only the formats asked for.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.Closeable

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScannerOptions private constructor(val formats: List<Int>) {
    class Builder {
        private var formats = emptyList<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.toList() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) : Closeable {
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { if (it == Barcode.FORMAT_QR_CODE) BarcodeFormat.QR_CODE else null },
    )

    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(IllegalStateException("The barcode scanner is closed"))
        val media = image.mediaImage
        val luma = media.planes[0]
        val buffer = luma.buffer.duplicate()
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val source = PlanarYUVLuminanceSource(bytes, luma.rowStride, media.height, 0, 0, media.width, media.height, false)
        val found = try {
            // At most one code is returned, unlike ML Kit, which lists every barcode it finds in
            // the frame.
            listOf(Barcode(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text))
        } catch (e: ReaderException) {
            emptyList()
        }
        return Tasks.forResult(found)
    }

    override fun close() {
        closed = true
    }
}
