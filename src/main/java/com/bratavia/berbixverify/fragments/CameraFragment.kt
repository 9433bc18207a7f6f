/*
 * Shows a live camera preview in a SurfaceView and turns captures into Bitmaps. onResume opens the
 * camera after checking the CAMERA permission, though a CameraWrapper is built only when the
 * parent is a ValmeToFragment, and starts a repeating focus loop. A surface callback binds the
 * preview and resizes the view once to the preview's aspect ratio. takePicture uses an atomic flag
 * as a single-capture lock, decodes on a one-thread executor and posts the Bitmap back to the main
 * thread. onPause releases the camera and drops all pending main-thread work.
 */
package com.bratavia.berbixverify.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import app.verify.CameraWrapper
import com.bratavia.berbixverify.datatypes.VideoConfiguration
import app.R.layout as LayoutIds
import app.R.id as ViewIds
import image.ImageUtil
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import valmeto.CameraCallbacks
import valmeto.CameraErrorListener
import valmeto.CameraFacing
import valmeto.ValmeToFragment

internal class CameraFragment : Fragment(), CameraCallbacks {
  private val mainHandler = Handler(Looper.getMainLooper())
  var camera: CameraWrapper? = null
  /**
   * The facing the current camera was opened with; openCamera compares it with facing to decide
   * between rebinding and rebuilding the camera.
   */
  private var appliedFacing: CameraFacing? = null
  var facing: CameraFacing = CameraFacing.BACK
    set(value) {
      // Reopens only when the value really changes and a camera is already open; otherwise the new
      // value is read on the next openCamera.
      val restart = field != value && camera != null
      field = value
      if (restart) {
        openCamera()
      }
    }
  var errorListener: CameraErrorListener? = null
  /**
   * True while a capture is in flight. It is cleared when the picture is delivered, by the
   * 2-second timeout, or in onPause.
   */
  private val capturing: AtomicBoolean = AtomicBoolean(false)
  private val pendingCaptures: AtomicInteger = AtomicInteger(0)
  private var surfaceView: SurfaceView? = null
  private var surfaceCallback: SurfaceHolder.Callback? = null
  /**
   * A single background thread, so frame decoding runs one capture at a time and off the main
   * thread; it is shut down in onDestroy.
   */
  val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private val permissionRequestCode = 2
  var videoConfiguration = VideoConfiguration()
    set(value) {
      val restart = field != value && camera != null
      field = value
      if (restart) {
        openCamera()
      }
    }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(LayoutIds.camera_preview, container, false)

  override fun onCameraReady() {
    openCamera()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Tapping the preview asks the camera to focus.
    surfaceView = view.findViewById<SurfaceView?>(ViewIds.preview_surface)?.also {
      it.setOnClickListener {
        triggerFocus(camera)
      }
    }
  }

  private fun openCamera() {
    val activity = activity ?: return

    // Same facing with an open camera: only the surface binding is redone, and the camera is not
    // rebuilt.
    if (appliedFacing == facing && camera != null) {
      bindPreview()
      return
    }
    // The old camera is released before the permission check, so it is freed even when permission
    // is missing.
    camera?.stopPreview()
    camera?.release()
    camera = null
    val granted = ContextCompat.checkSelfPermission(
      activity, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      requestCameraPermission()
      return
    }
    // With fewer than two cameras the back camera is always chosen; for example, one camera with
    // facing FRONT still opens the back one.
    val cameraCount = Camera.getNumberOfCameras()
    val withV1Fragment = parentFragment is ValmeToFragment
    if (withV1Fragment) {
      camera = CameraWrapper.Builder(activity)
        .setSize(videoConfiguration.width, videoConfiguration.height)
        .setFrameRate(videoConfiguration.frameRate)
        .setCameraId(
          if (cameraCount < 2 || facing == CameraFacing.BACK) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
        )
        .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
        .setAllowFocus(withV1Fragment)
        .build()
    }
    triggerFocus(camera)
    appliedFacing = facing
    // The callback is registered once per surface. surfaceDestroyed clears it so the next open
    // registers a fresh one; if it already exists, the surface is live and the preview can be
    // bound directly.
    if (surfaceCallback == null) {
      val callback = object : SurfaceHolder.Callback {
        private var surfaceHasBeenResized = false

        override fun surfaceCreated(holder: SurfaceHolder) {
          bindPreview()
          // Reset so each new surface gets exactly one resize.
          surfaceHasBeenResized = false
        }

        override fun surfaceChanged(
          holder: SurfaceHolder,
          format: Int,
          width: Int,
          height: Int
        ) {
          // Ensure this only happens once.
          if (surfaceHasBeenResized) {
            return
          }
          surfaceHasBeenResized = true
          val surfaceView = surfaceView ?: return
          val previewSize = camera?.previewSize() ?: return
          val lp = surfaceView.layoutParams as FrameLayout.LayoutParams
          // Preview 1280x720 gives a ratio of 0.5625. For a 1080x1920 view, 1920/1080 is greater
          // than the ratio, so the width becomes 1920/0.5625+0.5, or 3413, and the sides overflow.
          // For a 1920x1080 view the height becomes 1080 with a topMargin of 0. Adding 0.5 rounds
          // to the nearest pixel.
          val ratio: Double = previewSize.height().toDouble() / previewSize.width()
          if (height.toDouble() / width > ratio) {
            lp.width = (height / ratio + 0.5).toInt()
            lp.height = height
          } else {
            lp.height = (width * ratio + 0.5).toInt()
            lp.width = width
            lp.topMargin = (height - lp.height) / 2
          }
          // Horizontal centring applies in both branches; a vertical offset comes only from the
          // topMargin set in the else branch.
          lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
          surfaceView.layoutParams = lp
          surfaceView.requestLayout()
        }

        // Clears the handler queue, including capture timeouts and the focus loop, and drops the
        // callback so openCamera registers a new one.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
          mainHandler.removeCallbacksAndMessages(null)
          this@CameraFragment.camera?.release()
          this@CameraFragment.camera = null
          this@CameraFragment.surfaceCallback = null
        }
      }
      surfaceCallback = callback
      surfaceView?.holder?.addCallback(callback)
    } else {
      bindPreview()
    }
  }

  fun takePicture(
    force: Boolean = false,
    manualControls: Boolean = false,
    callback: (Bitmap) -> Unit
  ) {
    // compareAndSet takes the lock. With force set, the capture proceeds even while another one
    // holds it.
    if ((!capturing.compareAndSet(false, true)) && !force) {
      return
    }
    // Releases the capture lock if no picture arrives in time.
    val timeoutRunnable = Runnable { capturing.set(false) }
    // If no picture arrives within 2000 ms, the lock is freed so later calls are not blocked
    // forever.
    mainHandler.postDelayed(timeoutRunnable, 2000L)
    try {
      val parent = parentFragment
      // The JPEG shutter path runs only for a ValmeToFragment parent with manualControls. Every
      // other case grabs a preview frame instead.
      if (parent is ValmeToFragment && manualControls) {
        camera?.takePictureWithShutter({
        }) { jpeg ->
          cameraExecutor.execute {
            val orientation =
              ExifInterface(ByteArrayInputStream(jpeg)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
              )
            // EXIF orientation becomes clockwise degrees; undefined, normal and mirrored values
            // all map to 0.
            val rotation = when (orientation) {
              ExifInterface.ORIENTATION_ROTATE_90 -> 90
              ExifInterface.ORIENTATION_ROTATE_180 -> 180
              ExifInterface.ORIENTATION_ROTATE_270 -> 270
              else -> 0
            }
            val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options())
            val rotated = ImageUtil.rotate(bitmap, rotation)
            // The callback runs on the main thread, and the pending timeout is cancelled once the
            // result is delivered.
            mainHandler.post {
              callback(rotated)
              capturing.set(false)
              pendingCaptures.decrementAndGet()
              mainHandler.removeCallbacks(timeoutRunnable)
            }
          }
        }
      } else {
        camera?.takePhoto { input ->
          cameraExecutor.execute {
            // If the camera was released before this task ran, no callback fires; the lock is then
            // freed by the timeout or by onPause.
            val localCamera = camera ?: return@execute
            val bitmap =
              ImageUtil.yuvToBitmap(input, localCamera.previewSize(), localCamera.orientation())
            // The frame buffer is handed back only after yuvToBitmap has finished reading it.
            localCamera.addCallbackBuffer(input)
            mainHandler.post {
              callback(bitmap)
              capturing.set(false)
              pendingCaptures.decrementAndGet()
              mainHandler.removeCallbacks(timeoutRunnable)
            }
          }
        }
      }
    } catch (e: Exception) {
      // Only exceptions thrown synchronously by the camera call reach here; the lock then stays
      // set until the timeout.
      Log.e(CameraFragment::class.java.simpleName, "Unable to take photo", e)
      errorListener?.onCameraError()
    }
  }

  private fun scheduleAutoFocus() {
    // The loop reschedules itself every 2000 ms before focusing. It stops when onPause clears the
    // handler and restarts in onResume.
    mainHandler.postDelayed({
      scheduleAutoFocus()
      val camera = camera
      if (camera != null && camera.focusMode() == Camera.Parameters.FOCUS_MODE_AUTO) {
        triggerFocus(camera)
      }
    }, 2000)
  }

  /**
   * A null camera makes this a no-op. Focus failures are logged and reported rather than thrown.
   */
  private fun triggerFocus(camera: CameraWrapper?) {
    try {
      camera?.autoFocus {
      }
    } catch (e: Exception) {
      Log.e(CameraFragment::class.java.simpleName, "Unable to focus camera", e)
      errorListener?.onCameraError()
    }
  }

  private fun bindPreview() {
    val activity = activity ?: return
    val granted = ContextCompat.checkSelfPermission(
      activity, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      requestCameraPermission()
      return
    }
    val camera = camera
    // A missing camera or surface is reported, but execution continues; the safe call then skips
    // bindSurface.
    if (camera == null) {
      errorListener?.onCameraError()
    }
    val surface = surfaceView
    if (surface == null) {
      errorListener?.onCameraError()
    }
    try {
      camera?.bindSurface(surface?.holder)
    } catch (e: IOException) {
      // A failure to bind the surface is reported as a photo error, not a camera error.
      errorListener?.onPhotoError()
    }
  }

  private fun requestCameraPermission() {
    val activity = activity ?: return
    val permissions = arrayOf(Manifest.permission.CAMERA)
    // Permission is requested only when no rationale should be shown. Otherwise a ValmeToFragment
    // parent is told to releaseV1.
    if (!ActivityCompat.shouldShowRequestPermissionRationale(
        activity, Manifest.permission.CAMERA
      )
    ) {
      ActivityCompat.requestPermissions(
        activity, permissions, permissionRequestCode
      )
    } else {
      val parent = parentFragment
      if (parent is ValmeToFragment) {
        parent.releaseV1()
      }
    }
  }

  /**
   * Only stops the preview; the camera stays open and is released in onPause.
   */
  fun releaseCamera() {
    camera?.stopPreview()
  }

  override fun onPause() {
    // Cancels capture timeouts and the focus loop, then resets the capture lock directly because
    // those timeouts will no longer fire.
    mainHandler.removeCallbacksAndMessages(null)
    camera?.release()
    camera = null
    capturing.set(false)
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    openCamera()
    scheduleAutoFocus()
  }

  override fun onDestroy() {
    // shutdown() rejects new tasks but lets already queued decodes finish.
    cameraExecutor.shutdown()
    super.onDestroy()
  }
}
