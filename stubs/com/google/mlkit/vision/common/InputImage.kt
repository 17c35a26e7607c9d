// Stand-in for ML Kit's input image: ML Kit decodes in a native library that can't load here.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image) {
    companion object {
        /** The rotation is not needed: QR codes are read in any orientation. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
