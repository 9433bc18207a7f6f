/*
 * Runs one step of an identity capture screen: a camera preview with a framing overlay, a manual
 * capture button, and optional automatic scanners that detect a PDF417 barcode or a face and
 * submit photos without a tap. Capture settings come from a parcelable Capture. Photos, timeouts
 * and events go to the V1Manager. Scanning is a self-rescheduling loop on a main-thread Handler:
 * each tick takes a picture, and the ML Kit work runs on a single background executor. Two Gates
 * keep scans from overlapping each other and from running during a manual capture. Lifecycle
 * callbacks and setup clear all pending handler work, unlock both gates and restart the scanners,
 * so loops from an earlier Capture never keep running.
 */
package valmeto

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.bratavia.berbixverify.activities.BrataviaActivity
import com.bratavia.berbixverify.datatypes.Action
import com.bratavia.berbixverify.datatypes.CameraDirection
import com.bratavia.berbixverify.datatypes.Capture
import com.bratavia.berbixverify.datatypes.ExtractorType
import com.bratavia.berbixverify.datatypes.FaceOverlay
import com.bratavia.berbixverify.datatypes.Icon
import com.bratavia.berbixverify.datatypes.IconOverlay
import com.bratavia.berbixverify.datatypes.ImageOverlay
import com.bratavia.berbixverify.datatypes.OverlayFaceDirection
import com.bratavia.berbixverify.datatypes.OverlayType
import com.bratavia.berbixverify.datatypes.ScanType
import com.bratavia.berbixverify.datatypes.Scanner
import com.bratavia.berbixverify.datatypes.ScannerOverlay
import com.bratavia.berbixverify.datatypes.V1Theme
import com.bratavia.berbixverify.datatypes.Window
import com.bratavia.berbixverify.datatypes.WindowStyle
import com.bratavia.berbixverify.fragments.CameraFragment
import com.bratavia.berbixverify.types.CaptureMethod
import com.bratavia.berbixverify.views.WindowOverlayView

import app.R.dimen as DimenIds
import app.R.drawable as DrawableIds
import app.sdk.Event
import app.R.layout as LayoutIds
import app.R.id as ViewIds

import app.verify.CaptureUtil
import app.verify.Gate
import app.verify.IconUtil
import app.verify.ThemeColorUtil

import flow.V1Manager
import app.manager.V1ThemedManager

import app.camera.Resolution
import image.ImageUtil
import scanner.ScanCrop
import app.events.CaptureStarted
import app.events.CaptureStopped

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

import org.json.JSONException
import org.json.JSONObject

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.abs

/**
 * Fragment that drives capture, scanning and on-screen hints for one Capture. It also forwards
 * camera-ready and capture start/stop callbacks to its camera child and to the manager.
 */
class ValmeToFragment : BaseFragment(), CameraReadyListener, CaptureStateListener {
    private lateinit var capture: Capture
    private lateinit var v1Manager: V1Manager
    private var cameraFragment: CameraFragment? = null
    private var instructionText: TextView? = null
    private var captureButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var overlayImage: ImageView? = null
    private var windowOverlay: WindowOverlayView? = null
    private var faceDetector: FaceDetector? = null
    private var barcodeScanner: BarcodeScanner? = null
    /**
     * Main-looper handler created in onViewCreated. Until then it is null, so every postDelayed
     * and sendMessageDelayed made through it is skipped. Every scan loop, prompt chain and timeout
     * lives on it, which is why removeCallbacksAndMessages(null) stops them all at once.
     */
    private var handler: Handler? = null
    /**
     * Set on the first scan tick so the preview and picture resolutions are logged once per
     * fragment instance. It is never reset.
     */
    private var previewLogged = false
    /**
     * Reset to false by startScanners and read by onBarcodeTimeout to decide whether to reveal the
     * capture button. scanBarcodeTask sets it as soon as ML Kit returns within the time limit,
     * whatever the result holds.
     */
    private var barcodeFound = false
    /**
     * Used twice: as the wait for Tasks.await on each ML Kit call, and as the delay of the
     * fallback message that unlocks scanGate.
     */
    private val scanTimeoutMs = 10000L
    /**
     * Upper bound on the barcode and face auto-capture timeouts. A scanner timeout of 8000 ms
     * becomes 5000 ms, and a null timeout becomes 0 ms, so the check runs right away.
     */
    private val maxScanDelayMs = 5000L
    private val promptDelayMs = 6000L
    private val focusPromptDelayMs = 12000L
    /**
     * Distinct message codes, so removeMessages cancels only the fallback unlock of the matching
     * gate.
     */
    private val captureMessageWhat = 2
    private val scanMessageWhat = 3
    /**
     * Latest verdict of the face scanner. showFaceStatePrompt reads it to choose a hint, and
     * onAutoCaptureTimeout acts only while it is still UNKNOWN.
     */
    private var scanState: ScanState = ScanState.UNKNOWN
    /**
     * One background thread, so ML Kit calls and photo building run one at a time, in the order
     * pictures arrive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Locked while a manual capture is in flight; runScan skips its work while this is locked.
     * scanGate is held from the start of one scan task until that task reports completion, or
     * until the fallback message unlocks it.
     */
    private val captureGate = Gate()
    private val scanGate = Gate()
    // Scan types whose scanner may hide the manual capture button
    private val hideableScanTypes = arrayListOf(ScanType.PDF_417, ScanType.FACE)

    /**
     * Queues one scan tick after delayMs on the handler. When handler is null, nothing is queued
     * and the loop never starts.
     */
    private fun scheduleScan(
            scanner: Scanner,
            delayMs: Long,
            scanTask: (Scanner, () -> Unit) -> Unit
    ) {
        handler?.postDelayed({ runScan(scanner, scanTask) }, delayMs)
    }

    /**
     * One tick of the scan loop. It reschedules itself before checking the gates, so the loop
     * keeps ticking while a scan or a manual capture is running and only the work is skipped.
     */
    private fun runScan(scanner: Scanner, scanTask: (Scanner, () -> Unit) -> Unit) {
        if (!previewLogged) {
            previewLogged = true
            JSONObject()
                .apply {
                    // Each resolution is added only when the camera and the size are both
                    // available, so the logged JSON may be empty.
                    if (cameraFragment?.camera != null &&
                                    cameraFragment?.camera?.previewSize() != null
                    ) {
                        put(
                                "preview_resolution",
                                resolutionToJson(
                                        cameraFragment?.camera?.previewSize()!!
                                )
                        )
                    }
                    if (cameraFragment?.camera != null &&
                                    cameraFragment?.camera?.pictureSize() != null
                    ) {
                        put(
                                "picture_resolution",
                                resolutionToJson(
                                        cameraFragment?.camera?.pictureSize()!!
                                )
                        )
                    }
                    v1Manager.logEvent(
                            Event.CAMERA_PREVIEW_RESOLUTION,
                            toString()
                    )
                }
        }

        // Ticks every scanner.frequency ms, or every 100 ms when it is unset. The loop ends only
        // when the handler callbacks are cleared.
        scheduleScan(scanner, scanner.frequency ?: 100L, scanTask)

        // No auto-scan while the manual capture holds captureGate, so the two flows never submit
        // at the same time.
        if (captureGate.isLocked()) return
        if (scanGate.isLocked()) {
            return
        }
        // The lock is taken here and released by the completion callback below. If the task never
        // calls back, for example after a successful submission, the fallback message releases it
        // after scanTimeoutMs.
        scanGate.tryLock()

        // Message.obtain with a Runnable makes a message whose callback unlocks the gate. Giving
        // it the scan message code lets the completion callback cancel it with removeMessages.
        val message =
                Message.obtain(handler) { scanGate.unlock() }
                        .apply { what = scanMessageWhat }
        handler?.sendMessageDelayed(message, scanTimeoutMs)
        // The completion lambda frees the gate for the next tick and drops the pending fallback
        // unlock.
        scanTask(scanner) {
            scanGate.unlock()
            handler?.removeMessages(scanMessageWhat)
        }
    }

    /**
     * Single place where scan results set scanState. It is called from the executor thread, while
     * the prompt reads the value on the main thread.
     */
    private fun setScanStateHelper(state: ScanState) {
        scanState = state
    }

    /**
     * Shows an icon overlay as a square of DimenIds.iconSize pixels at OVERLAY_ICON_ALPHA. The
     * drawable bounds and the view's layout params, minimum size and padding are all forced to
     * that size, so any icon is drawn the same size. A null drawable clears the image.
     */
    private fun setOverlayDrawable(drawable: VectorDrawableCompat?) {
        val dimensionPixelSize = resources.getDimensionPixelSize(DimenIds.iconSize)
        drawable?.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize)
        overlayImage?.alpha = OVERLAY_ICON_ALPHA
        overlayImage?.layoutParams?.apply {
            width = dimensionPixelSize
            height = dimensionPixelSize
        }
        overlayImage?.minimumWidth = dimensionPixelSize
        overlayImage?.minimumHeight = dimensionPixelSize
        overlayImage?.scaleType = ImageView.ScaleType.FIT_CENTER
        overlayImage?.setPadding(0, 0, 0, 0)
        overlayImage?.setImageDrawable(drawable)
    }

    /**
     * Takes a picture, then on the executor looks for a PDF417 barcode and submits photos for the
     * first barcode it accepts. On every path except a submission it calls onComplete, so a
     * submission keeps scanGate locked until the fallback unlock.
     */
    private fun scanBarcodeTask(scanner: Scanner, onComplete: () -> Unit) {
        cameraFragment?.takePicture { original ->
            val cap = capture
            executor.execute {
                var bitmap = original
                val overlayExtractor = CaptureUtil.findExtractor(capture, ExtractorType.OVERLAY)
                // With an OVERLAY extractor only the overlay region is scanned, but buildPhotos
                // still receives the full original alongside the crop.
                if (overlayExtractor != null) {
                    bitmap = ImageUtil.cropOverlay(original, CaptureUtil.windowRatio(capture), null, 0)
                }
                // The rotation argument 0 tells ML Kit the bitmap is already upright.
                val task = barcodeScanner?.process(InputImage.fromBitmap(bitmap, 0))
                if (task == null) {
                    Log.w(TAG, "null task and scanner")
                    onComplete()
                    return@execute
                }
                try {
                    // Blocks the executor thread for up to scanTimeoutMs. A timeout or a failed
                    // task throws, lands in the catch below and ends in onComplete.
                    val result = Tasks.await(task, scanTimeoutMs, TimeUnit.MILLISECONDS)
                    barcodeFound = true
                    if (result.isEmpty()) {
                        onComplete()
                        return@execute
                    }
                    // The first barcode whose value type is text or driver licence, or whose
                    // format is PDF417, wins. Its bounding box and raw value, in the coordinates
                    // of the scanned bitmap, are passed to buildPhotos along with that bitmap.
                    for (barcode in result) {
                        when {
                            barcode.valueType == Barcode.TYPE_TEXT || barcode.valueType == Barcode.TYPE_DRIVER_LICENSE ||
                                    barcode.format == Barcode.FORMAT_PDF417 -> {
                                val croppedResult =
                                        CaptureUtil.buildPhotos(
                                                this@ValmeToFragment.requireActivity(),
                                                original,
                                                cap,
                                                bitmap,
                                                ScanCrop(barcode.boundingBox, barcode.rawValue),
                                                CaptureMethod.BRATAVIA_OVERLAY
                                        )
                                // Submission is posted to the main thread, and the task returns
                                // without calling onComplete.
                                handler?.post {
                                    v1Manager.submitPhotos(scanner.detect, croppedResult)
                                }
                                return@execute
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error scanning barcode", e)
                }
                onComplete()
            }
        }
    }

    /**
     * Face counterpart of scanBarcodeTask. It grades the single face in the picture against the
     * pose that scanner.name asks for, records any problem in scanState for the hint prompt, and
     * submits photos only on a match.
     */
    private fun scanFaceTask(scanner: Scanner, onComplete: () -> Unit) {
        cameraFragment?.takePicture { original ->
            val cap = capture
            executor.execute {
                var bitmap = original
                val overlayExtractor = CaptureUtil.findExtractor(capture, ExtractorType.OVERLAY)
                // With an OVERLAY extractor, face detection and the bounds check below use the
                // cropped overlay region, while buildPhotos receives the full original.
                if (overlayExtractor != null) {
                    bitmap = ImageUtil.cropOverlay(original, CaptureUtil.windowRatio(capture), null, 0)
                }
                val task = faceDetector?.process(InputImage.fromBitmap(bitmap, 0))
                if (task == null) {
                    Log.w(TAG, "null task and scanner")
                    onComplete()
                    return@execute
                }
                try {
                    // Zero faces or several faces only set a state. match stays false, so the code
                    // falls through to onComplete.
                    val result = Tasks.await(task, scanTimeoutMs, TimeUnit.MILLISECONDS)
                    var match = false
                    if (result.isEmpty()) {
                        setScanStateHelper(ScanState.NO_FACE)
                    } else if (result.size > 1) {
                        setScanStateHelper(ScanState.TOO_MANY_FACES)
                    } else {
                        val face = result[0]
                        // A face box that reaches past any edge of the scanned bitmap counts as
                        // leaving the frame, even if most of the face is inside.
                        if (face.boundingBox.left < 0 ||
                                        face.boundingBox.top < 0 ||
                                        face.boundingBox.right > bitmap.width ||
                                        face.boundingBox.bottom > bitmap.height
                        ) {
                            setScanStateHelper(ScanState.OUT_OF_CIRCLE)
                            onComplete()
                            return@execute
                        }
                        // Euler angles from ML Kit are in degrees. A roll of 35° or −35° exceeds
                        // the 30° limit and is reported as TILTED before the yaw is checked.
                        if (abs(face.headEulerAngleZ) > TILT_THRESHOLD) {
                            setScanStateHelper(ScanState.TILTED)
                            onComplete()
                            return@execute
                        }
                        // Scanner names other than the three listed leave match false and
                        // scanState unchanged, so such a scanner never auto-submits.
                        when (scanner.name) {
                            SCAN_NAME_DIRECT -> {
                                if (abs(face.headEulerAngleY) < DIRECT_THRESHOLD) {
                                    match = true
                                } else {
                                    setScanStateHelper(ScanState.DIRECT_TURNED)
                                }
                            }
                            SCAN_NAME_LEFT -> {
                                // Left needs yaw strictly between 30° and 60°. For example, 45
                                // matches, −25 gives SWITCH_DIRECTION because it is below −20, 10
                                // gives TURN_MORE and 70 gives TURN_LESS. Exactly 30 or 60 matches
                                // no branch and keeps the previous state.
                                if (face.headEulerAngleY > LEFT_MIN_ANGLE &&
                                                face.headEulerAngleY < LEFT_MAX_ANGLE
                                ) {
                                    match = true
                                } else if (face.headEulerAngleY < -SWITCH_THRESHOLD) {
                                    setScanStateHelper(ScanState.SWITCH_DIRECTION)
                                } else if (face.headEulerAngleY < LEFT_MIN_ANGLE) {
                                    setScanStateHelper(ScanState.TURN_MORE)
                                } else if (face.headEulerAngleY > LEFT_MAX_ANGLE) {
                                    setScanStateHelper(ScanState.TURN_LESS)
                                }
                            }
                            SCAN_NAME_RIGHT -> {
                                // Mirror of the left case on negative yaw. −45 matches, 25 gives
                                // SWITCH_DIRECTION, −10 gives TURN_MORE and −70 gives TURN_LESS.
                                // Exactly −30 or −60 leaves the state unchanged.
                                if (face.headEulerAngleY < -RIGHT_MIN_ANGLE &&
                                                face.headEulerAngleY > -RIGHT_MAX_ANGLE
                                ) {
                                    match = true
                                } else if (face.headEulerAngleY > SWITCH_THRESHOLD) {
                                    setScanStateHelper(ScanState.SWITCH_DIRECTION)
                                } else if (face.headEulerAngleY > -RIGHT_MIN_ANGLE) {
                                    setScanStateHelper(ScanState.TURN_MORE)
                                } else if (face.headEulerAngleY < -RIGHT_MAX_ANGLE) {
                                    setScanStateHelper(ScanState.TURN_LESS)
                                }
                            }
                        }
                    }
                    if (!match) {
                        onComplete()
                        return@execute
                    }
                    val croppedResult =
                            CaptureUtil.buildPhotos(
                                    this@ValmeToFragment.requireActivity(),
                                    original,
                                    cap,
                                    captureMethod = CaptureMethod.BRATAVIA_OVERLAY
                            )
                    // As with barcodes, a submission skips onComplete, so scanGate stays locked
                    // until its fallback message fires.
                    handler?.post { v1Manager.submitPhotos(scanner.detect, croppedResult) }
                    return@execute
                } catch (e: Exception) {
                    Log.w(TAG, "Error handling face capture", e)
                }
                onComplete()
            }
        }
    }

    /**
     * Sets the frame shape and the overlay graphics from the Capture window. A missing window, a
     * null style or an UNKNOWN style falls back to a rectangle with ratio 0.
     */
    private fun applyWindowStyle(window: Window?) {
        val ratio = window?.ratio ?: 0f
        when (window?.style) {
            WindowStyle.RECTANGLE, WindowStyle.UNKNOWN, null -> windowOverlay?.setRectangleMode(ratio)
            WindowStyle.CIRCLE -> windowOverlay?.setCircleMode()
            else -> {}
        }
        window?.overlays?.forEach { overlay ->
            when (overlay.type) {
                OverlayType.IMAGE ->
                        if (overlay is ImageOverlay) {
                            // Image overlays are chosen by substring match on the source. A source
                            // that matches neither string leaves overlayImage as it was.
                            val isId = overlay.source?.contains("id-document") == true
                            if (isId) {
                                overlayImage?.setImageResource(
                                        DrawableIds.idDocumentOverlay
                                )
                            } else if (overlay.source?.contains("passport-mrz-overlay") == true) {
                                overlayImage?.setImageResource(
                                        DrawableIds.passportMrzOverlay
                                )
                            }
                        }
                OverlayType.ICON ->
                        if (overlay is IconOverlay)
                                setOverlayDrawable(
                                        IconUtil.loadIcon(resources, overlay.icon)
                                )
                OverlayType.FACE ->
                        if (overlay is FaceOverlay) {
                            val icon: Icon =
                                    when (overlay.direction) {
                                        OverlayFaceDirection.LEFT -> Icon.LOOK_LEFT_SMALL
                                        OverlayFaceDirection.RIGHT -> Icon.LOOK_RIGHT_SMALL
                                        else -> Icon.LOOK_FORWARD_SMALL
                                    }
                            setOverlayDrawable(IconUtil.loadIcon(resources, icon))
                        }
                OverlayType.SCANNER ->
                        if (overlay is ScannerOverlay) {
                            windowOverlay?.showScanner()
                        }
                else -> {}
            }
        }
    }

    /**
     * Creates a fresh PDF417-only ML Kit client and closes any earlier one. It arms the timeout
     * that may reveal the button, starts the scan loop after scanner.delay (100 ms when unset),
     * and starts the alternating hint toasts.
     */
    private fun startBarcodeScan(scanner: Scanner) {
        val options =
                BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_PDF417).build()
        handler?.postDelayed(
                { onBarcodeTimeout() },
                Math.min(maxScanDelayMs, scanner.timeout ?: 0L)
        )
        barcodeScanner?.close()
        barcodeScanner = BarcodeScanning.getClient(options)
        scheduleScan(scanner, scanner.delay ?: 100L) { s, done ->
            scanBarcodeTask(s, done)
        }
        showMoveCardPrompt(scanner, 0)
    }

    /**
     * Reveals the manual button and logs a system failure only when no barcode scan has finished
     * by the time the capped timeout fires.
     */
    private fun onBarcodeTimeout() {
        if (!barcodeFound) {
            captureButton?.visibility = View.VISIBLE
            v1Manager.logEvent(Event.BARCODE_SCAN_SYSTEM_FAILURE)
        }
    }

    /**
     * USER selects the front camera. ENVIRONMENT, UNKNOWN or a missing direction select the back
     * camera. A video configuration is applied only when one is given.
     */
    private fun applyCameraDirection(capture: Capture?) {
        when (capture?.camera?.direction) {
            CameraDirection.USER -> cameraFragment?.facing = CameraFacing.FRONT
            CameraDirection.ENVIRONMENT, null, CameraDirection.UNKNOWN ->
                    cameraFragment?.facing = CameraFacing.BACK
        }
        capture?.camera?.videoConfiguration?.let {
            cameraFragment?.videoConfiguration = it
        }
    }

    /**
     * Fills the views from the Capture: texts, theme colours and typefaces, the button icon, the
     * click handler and the window overlay. It dereferences captureButton with !!, so it needs the
     * views from onViewCreated.
     */
    private fun populateCapture() {
        applyCameraDirection(capture)

        instructionText?.text = capture.instruction?.text
        captureButton?.text = capture.button?.label
        captureButton?.isAllCaps = false
        progressBar?.visibility = View.GONE

        var theme: V1Theme? = null
        val manager = v1Manager
        if (manager is V1ThemedManager) {
            theme = manager.theme()

            manager.buttonTypeface()?.let { captureButton?.typeface = it }
            manager.textTypeface()?.let { instructionText?.typeface = it }

            val icon =
                    IconUtil.loadIcon(resources, capture.button?.icon)
            val dimensionPixelSize = resources.getDimensionPixelSize(DimenIds.buttonIconSize)
            icon?.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize)
            captureButton?.setCompoundDrawables(icon, null, null, null)
            captureButton?.compoundDrawablePadding =
                    resources.getDimensionPixelSize(DimenIds.buttonIconPadding)
        }

        // Button text uses a colour chosen to contrast with the primary colour, which is also the
        // button background tint.
        val textColorStateList =
                ColorStateList.valueOf(
                        ThemeColorUtil.contrastColor(ThemeColorUtil.primaryColor(theme, resources))
                )
        captureButton?.setTextColor(textColorStateList)
        ViewCompat.setBackgroundTintList(
                captureButton!!,
                ColorStateList.valueOf(ThemeColorUtil.primaryColor(theme, resources))
        )

        // The icon is tinted with the text colour unless it asks to keep its original colour. A
        // missing button or icon means no tint.
        val tintIcon =
                capture.button?.let { it.icon?.keepOriginalColor == false } ?: false
        if (tintIcon) {
            captureButton?.let {
                TextViewCompat.setCompoundDrawableTintList(it, textColorStateList)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar?.indeterminateTintList =
                    ColorStateList.valueOf(Color.WHITE)
        }

        // The button's current pixel size is pinned before its label and icon are cleared, so it
        // keeps its size while the progress bar shows inside it.
        captureButton?.setOnClickListener {
            captureButton?.text = null
            captureButton?.setCompoundDrawables(null, null, null, null)
            captureButton?.layoutParams?.width = captureButton?.width ?: 0
            captureButton?.layoutParams?.height = captureButton?.height ?: 0
            getProgressBar()?.visibility = View.VISIBLE
            captureAndSubmit(capture.button?.target)
        }

        applyWindowStyle(capture.window)
    }

    /**
     * Creates a fast face detector that only finds faces at least 0.3 of the image width. It
     * resets scanState to UNKNOWN, arms the capped auto-capture timeout, starts the scan loop
     * after scanner.delay (100 ms when unset) and starts the face hint prompts.
     */
    private fun startFaceScan(scanner: Scanner) {
        val options =
                FaceDetectorOptions.Builder()
                        .setMinFaceSize(MIN_FACE_SIZE)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .build()
        faceDetector?.close()
        faceDetector = FaceDetection.getClient(options)
        scanState = ScanState.UNKNOWN
        handler?.postDelayed(
                { onAutoCaptureTimeout() },
                Math.min(maxScanDelayMs, scanner.timeout ?: 0L)
        )
        scheduleScan(scanner, scanner.delay ?: 100L) { s, done ->
            scanFaceTask(s, done)
        }
        showFaceStatePrompt(scanner)
    }

    /**
     * Fires only if no face result has arrived yet. It switches the state so the next hint asks
     * the user to take the photo, and reveals the manual button.
     */
    private fun onAutoCaptureTimeout() {
        if (scanState == ScanState.UNKNOWN) {
            scanState = ScanState.AUTO_CAPTURE_TIMEOUT_FAILURE
            captureButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Starts automation for the first scanner in the Capture only. With no scanners it returns
     * early, leaving the button visibility as it was.
     */
    private fun startScanners() {
        barcodeFound = false
        val scanner = capture.scanners?.firstOrNull() ?: return
        // The button is hidden only when the scanner asks for it and its type is PDF_417 or FACE.
        // A DOCUMENT scanner with hideButton set still shows the button.
        val shouldShowButton =
                if (scanner.hideButton) !hideableScanTypes.contains(scanner.type) else true
        captureButton?.visibility = if (shouldShowButton) View.VISIBLE else View.GONE
        // This timeout uses the full scanner.timeout, uncapped, and runs alongside the capped
        // scanner-specific timeouts.
        if (scanner.timeout != null) {
            handler?.postDelayed(
                    { onCaptureTimeout() },
                    scanner.timeout
            )
        }
        // DOCUMENT has no automatic detection here. It only repeats the focus hint every 12
        // seconds.
        when (scanner.type) {
            ScanType.DOCUMENT -> showFocusPrompt(scanner)
            ScanType.PDF_417 -> startBarcodeScan(scanner)
            ScanType.FACE -> startFaceScan(scanner)
            else -> {}
        }
    }

    /**
     * A Capture-level timeout is handed to the manager. Without one, the user gets the manual
     * button and the take-photo hint.
     */
    private fun onCaptureTimeout() {
        if (capture.timeout != null) {
            v1Manager.handleTimeout(capture.timeout)
        } else {
            captureButton?.visibility = View.VISIBLE
            scanState = ScanState.AUTO_CAPTURE_TIMEOUT_FAILURE
        }
    }

    /**
     * pixels is width × height, for example 1920 × 1080 gives 2073600.
     */
    @Throws(JSONException::class)
    private fun resolutionToJson(resolution: Resolution): JSONObject {
        val json = JSONObject()
        json.put("pixels", resolution.width() * resolution.height())
        json.put("width", resolution.width())
        json.put("height", resolution.height())
        return json
    }

    /**
     * Manual capture path. It ignores repeat taps while captureGate is held, takes a picture,
     * builds photos on the executor and submits them to the button's target action on the main
     * thread.
     */
    private fun captureAndSubmit(action: Action?) {
        if (!captureGate.tryLock()) {
            return
        }
        val message =
                Message.obtain(handler) { captureGate.unlock() }
                        .apply { what = captureMessageWhat }
        // Fallback that frees the gate after 2 seconds if the capture never completes. That
        // includes the early return below when the fragment has no activity.
        handler?.sendMessageDelayed(message, 2000L)
        val activity = activity ?: return
        cameraFragment?.takePicture(true, true) { original ->
            executor.execute {
                val cap = capture
                // The aspect ratio is preview height over width. A 1920 × 1080 preview gives 1080
                // / 1920 = 0.5625, and with no preview size the defaults 0 and 1 give 0.0.
                val previewHeight =
                        cameraFragment?.camera?.previewSize()?.height() ?: 0
                val previewWidth =
                        cameraFragment?.camera?.previewSize()?.width() ?: 1
                val aspectRatio = previewHeight.toDouble() / previewWidth
                val capturedPhotos =
                        CaptureUtil.buildPhotos(
                                activity,
                                original,
                                cap,
                                captureMethod = CaptureMethod.BRATAVIA_OVERLAY,
                                aspectRatio = aspectRatio
                        )
                // Submission, the unlock and the cancelled fallback all run on the main thread, so
                // the gate opens only after submitPhotos has been called.
                handler?.post {
                    v1Manager.submitPhotos(action, capturedPhotos)
                    captureGate.unlock()
                    handler?.removeMessages(captureMessageWhat)
                }
            }
        }
    }

    // Re-posts itself and shows a hint matching the latest face scan result
    private fun showFaceStatePrompt(scanner: Scanner) {
        // The prompt re-posts itself before showing its toast, giving a hint every 6 seconds for
        // as long as the handler keeps its callbacks. UNKNOWN and any unlisted state show nothing.
        val prompt = {
            showFaceStatePrompt(scanner)
            val message =
                    when (scanState) {
                        ScanState.NO_FACE -> scanner.messages?.noFace
                        ScanState.TOO_MANY_FACES -> scanner.messages?.multipleFaces
                        ScanState.DIRECT_TURNED -> scanner.messages?.dontTurn
                        ScanState.OUT_OF_CIRCLE -> scanner.messages?.outOfCircle
                        ScanState.SWITCH_DIRECTION -> scanner.messages?.switchDirection
                        ScanState.TURN_LESS -> scanner.messages?.turnLess
                        ScanState.TURN_MORE -> scanner.messages?.turnMore
                        ScanState.TILTED -> scanner.messages?.dontTilt
                        ScanState.AUTO_CAPTURE_TIMEOUT_FAILURE -> scanner.messages?.takePhoto
                        else -> null
                    }
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
        handler?.postDelayed({ prompt() }, promptDelayMs)
    }

    fun bindPreview() {
        v1Manager.bindPreview()
    }

    fun getExecutor(): ExecutorService {
        return executor
    }

    fun getProgressBar(): ProgressBar? {
        return progressBar
    }

    // Alternates between the focus and move-card hints
    fun showMoveCardPrompt(scanner: Scanner, count: Int) {
        // count alternates the hint. The toast at 6 s (count 0) is focus, at 12 s it is moveCard,
        // at 18 s focus again, and so on. A null message skips that toast but keeps the chain
        // going.
        val prompt = {
            showMoveCardPrompt(scanner, count + 1)
            val message =
                    if (count % 2 == 0) scanner.messages?.focus else scanner.messages?.moveCard
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
        handler?.postDelayed({ prompt() }, promptDelayMs)
    }

    /**
     * Repeats the focus hint every 12 seconds until the handler callbacks are cleared.
     */
    fun showFocusPrompt(scanner: Scanner) {
        val prompt = {
            showFocusPrompt(scanner)
            val message = scanner.messages?.focus
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
        handler?.postDelayed({ prompt() }, focusPromptDelayMs)
    }

    /**
     * Reads the Capture from the arguments and takes the manager from a BrataviaActivity host. The
     * !! fails if the capture argument is missing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        capture = arguments?.getParcelable(CAPTURE)!!
        (activity as? BrataviaActivity)?.v1Manager?.let { v1Manager = it }
        // At attach time the handler and views do not exist yet, so the clearing and scanner start
        // here act only on what is already non-null. onResume runs them again once the view is
        // built.
        handler?.removeCallbacksAndMessages(null)
        startScanners()
        captureGate.unlock()
        scanGate.unlock()
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // The Capture is read again from the arguments, so it is set even if onAttach's copy was
        // replaced.
        capture = arguments?.getParcelable(CAPTURE)!!
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            savedState: Bundle?
    ): View {
        (activity as? BrataviaActivity)?.v1Manager?.let { v1Manager = it }
        return inflater.inflate(LayoutIds.valmeToFragment, parent, false)
    }

    /**
     * Wires the child CameraFragment and the views, creates the main-thread handler and only then
     * populates the UI. Anything that posts to the handler depends on this having run.
     */
    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)
        cameraFragment =
                childFragmentManager.findFragmentById(ViewIds.cameraFragment) as CameraFragment
        cameraFragment!!.errorListener = this
        instructionText = view.findViewById(ViewIds.instructionText)
        captureButton = view.findViewById(ViewIds.captureButton)
        progressBar = view.findViewById(ViewIds.progressBar)
        overlayImage = view.findViewById(ViewIds.overlayImage)
        windowOverlay = view.findViewById(ViewIds.windowOverlay)
        handler = Handler(Looper.getMainLooper())
        populateCapture()
    }

    /**
     * Clearing before starting guarantees one scan loop and one set of timeouts per resume.
     * Unlocking both gates also discards any lock whose fallback message was just removed.
     */
    override fun onResume() {
        super.onResume()
        handler?.removeCallbacksAndMessages(null)
        startScanners()
        captureGate.unlock()
        scanGate.unlock()
    }

    /**
     * The view-bound loops and prompts are dropped with the view. Gates are unlocked because their
     * fallback unlock messages were just removed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handler?.removeCallbacksAndMessages(null)
        captureGate.unlock()
        scanGate.unlock()
    }

    /**
     * Frees the camera and both ML Kit clients, which the scan loops reuse until the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraFragment?.releaseCamera()
        barcodeScanner?.close()
        faceDetector?.close()
    }

    /**
     * Stops every scan tick, prompt and timeout while paused. onResume restarts them from scratch.
     */
    override fun onPause() {
        super.onPause()
        handler?.removeCallbacksAndMessages(null)
        captureGate.unlock()
        scanGate.unlock()
    }

    /**
     * Swaps in a new Capture and manager on a live fragment. The gates are unlocked, the UI is
     * refilled, and pending work from the old Capture is cleared before the new scanners start.
     */
    fun setup(capture: Capture, v1Manager: V1Manager) {
        this.capture = capture
        this.v1Manager = v1Manager
        captureGate.unlock()
        scanGate.unlock()
        populateCapture()
        handler?.removeCallbacksAndMessages(null)
        startScanners()
    }

    /**
     * Forwards readiness to the camera child and reapplies the facing, since the camera may have
     * come up after the direction was first set.
     */
    override fun onCameraReady() {
        cameraFragment?.onCameraReady()
        applyCameraDirection(capture)
    }

    override fun notifyCaptureStarted() {
        v1Manager.dispatch(CaptureStarted)
    }

    override fun notifyCaptureStopped() {
        v1Manager.dispatch(CaptureStopped)
    }

    /**
     * UNKNOWN means no face verdict since startFaceScan. AUTO_CAPTURE_TIMEOUT_FAILURE is set by
     * the timeouts. The other values are face-scan verdicts, each with its own hint in
     * showFaceStatePrompt.
     */
    enum class ScanState {
        UNKNOWN,
        AUTO_CAPTURE_TIMEOUT_FAILURE,
        NO_FACE,
        TOO_MANY_FACES,
        DIRECT_TURNED,
        OUT_OF_CIRCLE,
        SWITCH_DIRECTION,
        TURN_LESS,
        TURN_MORE,
        TILTED
    }

    companion object {
        private const val TAG = "V1CaptureFragment"
        private const val CAPTURE = "capture"
        private const val OVERLAY_ICON_ALPHA = 0.7f
        /**
         * ML Kit minimum face size, as a fraction of the image width.
         */
        private const val MIN_FACE_SIZE = 0.3f
        /**
         * All angle limits are in degrees and are compared with ML Kit head Euler angles: Z for
         * roll, Y for yaw.
         */
        private const val TILT_THRESHOLD = 30.0f
        private const val DIRECT_THRESHOLD = 10.0f
        private const val LEFT_MIN_ANGLE = 30.0f
        private const val LEFT_MAX_ANGLE = 60.0f
        private const val RIGHT_MIN_ANGLE = 30.0f
        private const val RIGHT_MAX_ANGLE = 60.0f
        /**
         * Yaw of more than 20° toward the opposite side means the user is turning the wrong way.
         */
        private const val SWITCH_THRESHOLD = 20.0f
        private const val SCAN_NAME_DIRECT = "face_direct"
        private const val SCAN_NAME_LEFT = "face_left"
        private const val SCAN_NAME_RIGHT = "face_right"
    }
}
