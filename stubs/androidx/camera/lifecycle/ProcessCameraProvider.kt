// Stand-in for CameraX's camera provider (a device): it binds use cases to the one back camera
// until they are unbound or their lifecycle ends; the torch goes off when nothing is bound.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val camera = Camera()
    private val bound = mutableSetOf<UseCase>()

    /**
     * The selector is ignored and use cases run at once, whereas CameraX picks a camera with it
     * and runs them only while the lifecycle is started.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filter(bound::add).forEach { it.onBind() }
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = unbind(useCases.toList())
        })
        return camera
    }

    val availableCameraInfos get() = listOf(camera.cameraInfo)

    fun unbindAll() = unbind(bound.toList())

    private fun unbind(useCases: List<UseCase>) {
        useCases.filter(bound::remove).forEach { it.onUnbind() }
        if (bound.isEmpty()) camera.cameraControl.enableTorch(false)
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
