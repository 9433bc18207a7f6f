// Stand-in for the device camera's picture, used because Robolectric's ShadowCamera hands an empty JPEG to
// takePicture: this shadow hands over the bytes that a run or test put in [DeviceCamera.picture].
@file:Suppress("DEPRECATION")

package standin.device

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

/** Register with `@Config(shadows = [DeviceCamera::class])`; everything but takePicture is ShadowCamera's. */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    /** Calls [shutter], then [jpeg] with a copy of [picture]; with no picture set, ShadowCamera's empty JPEG. */
    @Implementation
    override fun takePicture(
        shutter: Camera.ShutterCallback?,
        raw: Camera.PictureCallback?,
        jpeg: Camera.PictureCallback?
    ) {
        val bytes = picture ?: return super.takePicture(shutter, raw, jpeg)
        // The raw callback is never called here; Android's takePicture calls it, with null data
        // when no raw image exists.
        shutter?.onShutter()
        jpeg?.onPictureTaken(bytes.copyOf(), camera)
    }

    companion object {
        /** JPEG bytes that every takePicture delivers; null falls back to ShadowCamera's behaviour. */
        @JvmStatic
        @Volatile
        var picture: ByteArray? = null
    }
}
