// Stand-in for CameraX's image analysis (a device): while it is bound and has an analyzer, the
// camera delivers the picture that the system property camera.picture names, as YUV_420_888
// frames whose Y plane holds the picture's luminance; the next frame only after the last is
// closed. With no picture named it delivers nothing.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Size
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        /**
         * The target is ignored and frames take the picture's own size, unlike CameraX, which
         * picks an output size near the target.
         */
        fun setTargetResolution(size: Size) = this

        fun setBackpressureStrategy(strategy: Int) = this

        fun build() = ImageAnalysis()
    }

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null
    private val frameOpen = AtomicBoolean(false)
    private var frames: ScheduledFuture<*>? = null
    private var picture: Pair<String?, Image?>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    override fun onBind() {
        if (frames == null) frames = shutter.scheduleWithFixedDelay(::offerFrame, 0, 33, TimeUnit.MILLISECONDS)
    }

    override fun onUnbind() {
        frames?.cancel(false)
        frames = null
    }

    private fun offerFrame() {
        val (executor, analyzer) = analyzer ?: return
        if (!frameOpen.compareAndSet(false, true)) return
        // The picture is read again only when another one is named.
        val path = System.getProperty("camera.picture")
        if (picture?.first != path) picture = path to path?.let(::File)?.takeIf { it.isFile }?.let(::lumaFrame)
        val image = picture?.second
        if (image == null) frameOpen.set(false) else executor.execute { analyzer.analyze(ImageProxy(image) { frameOpen.set(false) }) }
    }

    private fun lumaFrame(file: File): Image? {
        val picture = ImageIO.read(file) ?: return null
        val (width, height) = picture.width to picture.height
        val luma = ByteArray(width * height) { i ->
            val rgb = picture.getRGB(i % width, i / width)
            ((299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000).toByte()
        }
        val chroma = ByteArray((width / 2) * (height / 2)) { 128.toByte() }
        return YuvImage(width, height, arrayOf(plane(luma, width), plane(chroma, width / 2), plane(chroma.copyOf(), width / 2)))
    }

    private fun plane(bytes: ByteArray, rowStride: Int) = object : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private class YuvImage(private val width: Int, private val height: Int, private val planes: Array<Plane>) : Image() {
        private val timestamp = System.nanoTime()
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() = Unit
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0

        private val shutter = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera").apply { isDaemon = true } }
    }
}

class ImageProxy internal constructor(val image: Image?, private val onClose: () -> Unit) {
    /**
     * The rotation is always 0 here, whereas CameraX reports the rotation that would turn the
     * frame upright.
     */
    val imageInfo = ImageInfo(rotationDegrees = 0)

    fun close() = onClose()
}

class ImageInfo internal constructor(val rotationDegrees: Int)
