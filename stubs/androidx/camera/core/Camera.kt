// Stand-in for CameraX's camera (a device): under Robolectric there is no camera to reach. The one
// back camera has a flash unit, and its torch state can be read.
package androidx.camera.core

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
}

class CameraInfo internal constructor() {
    var isTorchOn = false
        internal set

    fun hasFlashUnit() = true
}

class CameraControl internal constructor(private val info: CameraInfo) {
    fun enableTorch(torch: Boolean) {
        info.isTorchOn = torch
    }
}

class CameraSelector private constructor() {
    class Builder {
        /**
         * The lens facing is ignored here, unlike CameraX, where it limits which cameras the
         * selector can pick.
         */
        fun requireLensFacing(lensFacing: Int) = this

        fun build() = CameraSelector()
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

abstract class UseCase {
    internal open fun onBind() {}

    internal open fun onUnbind() {}
}

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null

    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}
