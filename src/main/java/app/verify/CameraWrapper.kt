/*
 * Opens and configures a legacy Camera through the Builder, then wraps it for preview, one-shot
 * frame grabs, full pictures and autofocus. build picks the nearest supported preview size and
 * frame-rate range, the largest picture size and, when allowed and supported, the requested focus
 * mode, and it turns the preview to match the display rotation. Preview frames share one NV21
 * callback buffer: onFrame gives it to the oldest takePhoto request or straight back to the
 * camera, so a request that keeps the buffer stalls all further frames. The released and
 * previewing flags gate every call, and release tears the camera down only once.
 */
@file:Suppress("DEPRECATION")

package app.verify

import android.app.Activity
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import app.camera.Resolution
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs

/**
 * One opened android.hardware.Camera with its chosen sizes. Preview frames arrive through a single
 * callback buffer; after [release] every call is a no-op.
 */
class CameraWrapper private constructor(
    private val camera: Camera,
    private val previewSize: Resolution?,
    private val pictureSize: Resolution?,
    private val orientation: Int,
    private val focusMode: String?,
    private val allowFocus: Boolean,
) {
    /**
     * One-shot frame consumers in arrival order. The queue is concurrent because takePhoto and
     * onFrame can run on different threads, and each request receives exactly one later frame.
     */
    private val photoRequests = ConcurrentLinkedQueue<(ByteArray) -> Unit>()
    /**
     * Volatile so that a release on one thread stops later calls on any other thread; once true,
     * it never turns false.
     */
    @Volatile private var released = false
    /**
     * True only between a startPreview and the next stopPreview, takePicture or release; autoFocus
     * requires it.
     */
    @Volatile private var previewing = false

    init {
        // With this callback style, frames are delivered only into buffers handed over through
        // addCallbackBuffer.
        camera.setPreviewCallbackWithBuffer { data, _ -> if (data != null) onFrame(data) }
        if (previewSize != null) {
            // The single buffer is sized for NV21 at 12 bits per pixel, so 1280 x 720 gives 1280 *
            // 720 * 3 / 2 = 1,382,400 bytes. Without a preview size no buffer is added, and no
            // frame arrives until one is.
            camera.addCallbackBuffer(ByteArray(previewSize.width() * previewSize.height() * 3 / 2))
        }
    }

    class Builder(private val activity: Activity) {
        /**
         * Defaults are 1280 x 720 at 30 fps from the back camera, with the focus mode unset and
         * focusing off.
         */
        private var width = 1280
        private var height = 720
        private var frameRate = 30
        private var cameraId = Camera.CameraInfo.CAMERA_FACING_BACK
        private var focusMode: String? = null
        private var allowFocus = false

        fun setSize(width: Int, height: Int): Builder = apply {
            this.width = width
            this.height = height
        }

        fun setFrameRate(fps: Int): Builder = apply { frameRate = fps }

        fun setCameraId(id: Int): Builder = apply { cameraId = id }

        fun setFocusMode(mode: String): Builder = apply { focusMode = mode }

        fun setAllowFocus(allow: Boolean): Builder = apply { allowFocus = allow }

        /** Opens the camera; throws (like Camera.open) when it cannot be opened or configured. */
        fun build(): CameraWrapper {
            val camera = Camera.open(cameraId)
            try {
                val params = camera.parameters
                // Sizes are listed landscape, so the request is compared as landscape too.
                val wantW = maxOf(width, height)
                val wantH = minOf(width, height)
                // Picks the size with the smallest summed width and height gap. Wanting 1280 x
                // 720, a 1280 x 720 entry scores 0 and 1920 x 1080 scores 1000. A null list leaves
                // the camera's default size.
                params.supportedPreviewSizes?.minByOrNull { abs(it.width - wantW) + abs(it.height - wantH) }
                    ?.let { params.setPreviewSize(it.width, it.height) }
                // The largest area wins; the product is computed as a Long so that large sizes
                // cannot overflow Int.
                params.supportedPictureSizes?.maxByOrNull { it.width.toLong() * it.height }
                    ?.let { params.setPictureSize(it.width, it.height) }
                val mode = focusMode
                // The mode is applied only when focusing is allowed and the mode is listed as
                // supported; otherwise the camera's default mode stays, and focusMode() reports
                // that default.
                if (allowFocus && mode != null && params.supportedFocusModes?.contains(mode) == true) {
                    params.focusMode = mode
                }
                // Camera fps ranges are scaled by 1000, so 30 fps becomes 30000. A [30000, 30000]
                // range then scores 0, against 15000 for [15000, 30000].
                val fps = frameRate * 1000
                params.supportedPreviewFpsRange?.minByOrNull { abs(it[0] - fps) + abs(it[1] - fps) }
                    ?.let { params.setPreviewFpsRange(it[0], it[1]) }
                // All choices are applied in one call; a rejected combination throws here and is
                // handled by the catch below.
                camera.parameters = params
                val sensorOrientation = applyDisplayOrientation(camera)
                // Sizes and focus mode are read back from params, so they describe what was
                // actually applied, including camera defaults when nothing matched.
                return CameraWrapper(
                    camera,
                    params.previewSize?.let { Resolution(it.width, it.height) },
                    params.pictureSize?.let { Resolution(it.width, it.height) },
                    sensorOrientation,
                    params.focusMode,
                    allowFocus,
                )
            } catch (e: RuntimeException) {
                // The opened camera is released before rethrowing, so a failed configuration does
                // not leave it held.
                camera.release()
                throw e
            }
        }

        /** Turns the preview upright for the current display rotation; returns the sensor orientation (0 when unknown). */
        private fun applyDisplayOrientation(camera: Camera): Int {
            val info = Camera.CameraInfo()
            try {
                Camera.getCameraInfo(cameraId, info)
            } catch (_: RuntimeException) {
                return 0 // no info for this id (e.g. a test host that registered none)
            }
            val sensor = info.orientation
            val degrees = when (activity.windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // Front cameras are mirrored, so the angle is inverted: sensor 270 at rotation 0 gives
            // (360 - 270) % 360 = 90. A back camera with sensor 90 at rotation 90 gives (90 - 90 +
            // 360) % 360 = 0.
            val display = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (360 - (sensor + degrees) % 360) % 360
            } else {
                (sensor - degrees + 360) % 360
            }
            camera.setDisplayOrientation(display)
            // The raw sensor angle is returned, not the display angle, because
            // setDisplayOrientation does not turn the frame bytes that callbacks receive.
            return sensor
        }
    }

    /** Shows the preview on [holder] and starts it; a null holder does nothing. */
    @Throws(IOException::class)
    fun bindSurface(holder: SurfaceHolder?) {
        if (released || holder == null) return
        // A running preview is stopped first, so switching holders always restarts the preview on
        // the new surface.
        if (previewing) stopPreview()
        camera.setPreviewDisplay(holder)
        camera.startPreview()
        previewing = true
    }

    /** Hands the next preview frame (NV21, [previewSize]) to [callback] once; it should give the buffer back with [addCallbackBuffer]. */
    fun takePhoto(callback: (ByteArray) -> Unit) {
        // Requests made after release are dropped, and their callback never runs.
        if (!released) photoRequests.add(callback)
    }

    /** Takes a full-resolution JPEG picture, then restarts the preview. */
    fun takePictureWithShutter(shutter: () -> Unit, callback: (ByteArray) -> Unit) {
        if (released) return
        // The camera stops its preview while taking a picture, so autoFocus reports false until
        // the JPEG callback restarts the preview.
        previewing = false
        camera.takePicture({ shutter() }, null) { data, _ ->
            if (!released) {
                // The restart is skipped if the camera was released in the meantime; the callback
                // below still runs.
                camera.startPreview()
                previewing = true
            }
            // The callback always runs; missing JPEG data arrives as an empty array.
            callback(data ?: ByteArray(0))
        }
    }

    fun previewSize(): Resolution? = previewSize

    fun pictureSize(): Resolution? = pictureSize

    /** The sensor orientation from the camera info: how far frames must turn clockwise to be upright. */
    fun orientation(): Int = orientation

    fun focusMode(): String? = focusMode

    /** Focuses once when allowed, the mode is auto or macro and the preview runs; otherwise reports false. */
    fun autoFocus(callback: (Boolean) -> Unit) {
        // Only the auto and macro modes count; continuous, fixed or null modes report false at
        // once.
        val focusable = focusMode == Camera.Parameters.FOCUS_MODE_AUTO || focusMode == Camera.Parameters.FOCUS_MODE_MACRO
        if (released || !previewing || !allowFocus || !focusable) {
            callback(false)
            return
        }
        try {
            camera.autoFocus { success, _ -> callback(success) }
        } catch (_: RuntimeException) {
            callback(false) // the driver refused to focus now; focusing is best effort
        }
    }

    /**
     * Synchronized with release, so a buffer is never handed to a camera that release is tearing
     * down.
     */
    @Synchronized
    fun addCallbackBuffer(buffer: ByteArray) {
        if (!released) camera.addCallbackBuffer(buffer)
    }

    fun stopPreview() {
        if (released) return
        camera.stopPreview()
        previewing = false
    }

    @Synchronized
    fun release() {
        if (released) return
        // Set first, under the lock, so that any concurrent call sees the camera as gone.
        released = true
        previewing = false
        // Pending takePhoto callbacks are discarded and never run.
        photoRequests.clear()
        try {
            // The frame callback is detached before stopping, so no frame reaches onFrame after
            // release. The finally block releases the camera even if either call throws.
            camera.setPreviewCallbackWithBuffer(null)
            camera.stopPreview()
        } finally {
            camera.release()
        }
    }

    private fun onFrame(data: ByteArray) {
        // Each frame serves at most one request, oldest first. With no request waiting, the buffer
        // goes straight back to the camera so the next frame can be filled.
        val request = photoRequests.poll()
        if (request != null) request(data) else addCallbackBuffer(data)
    }
}
