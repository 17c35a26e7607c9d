// Stand-in for ML Kit's barcode: ML Kit decodes in a native library that can't load here.
package com.google.mlkit.vision.barcode.common

/**
 * This barcode has only a raw value, whereas ML Kit's also carries its format and bounds.
 */
class Barcode internal constructor(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
