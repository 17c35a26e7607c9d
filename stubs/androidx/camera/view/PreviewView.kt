// Stand-in for CameraX's preview view (a device's picture): a plain view that nothing draws into.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * This provider has no surface, unlike CameraX's, which supplies one for the preview frames.
     */
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
