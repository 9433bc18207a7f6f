/*
 * Runs an identity-verification flow in one activity. On create it reads a VerifyConfig from the
 * intent, builds a FlowController and either starts it or restores it from saved state, and it
 * acts as the FlowListener that the controller and V1Manager call back into. Directives arrive
 * through onDirectiveReceived, which stores the V1Manager and ScreenRenderer and sends the
 * directive's action. Later callbacks render screens with a header and footer, show the
 * ValmeToFragment capture view, open the camera or gallery, or show a loading panel, and each
 * records the matching ActivityState. Picked photos are decoded, rotated and optionally
 * barcode-scanned on worker threads, and results return to the main thread through mainHandler
 * before they are submitted to V1Manager. Success and errors finish the activity with an
 * ExitResult code.
 */
package com.bratavia.berbixverify.activities

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Camera.CameraInfo
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.core.widget.TextViewCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

import com.bratavia.berbixverify.adapters.BrataviaActionAdapter
import com.bratavia.berbixverify.datatypes.ActionType
import com.bratavia.berbixverify.datatypes.CameraDirection
import com.bratavia.berbixverify.datatypes.Capture
import com.bratavia.berbixverify.datatypes.CaptureAction
import com.bratavia.berbixverify.datatypes.CapturedPhotos
import com.bratavia.berbixverify.datatypes.DirectiveResponse
import com.bratavia.berbixverify.datatypes.Footer
import com.bratavia.berbixverify.datatypes.Header
import com.bratavia.berbixverify.datatypes.HeaderContent
import com.bratavia.berbixverify.datatypes.PickFileAction
import com.bratavia.berbixverify.datatypes.ScanType
import com.bratavia.berbixverify.datatypes.Scanner
import com.bratavia.berbixverify.datatypes.Screen
import com.bratavia.berbixverify.datatypes.ScreenAction
import com.bratavia.berbixverify.datatypes.V1Theme
import com.bratavia.berbixverify.fragments.BackHandler
import com.bratavia.berbixverify.fragments.CameraPermissionListener
import valmeto.ValmeToFragment
import com.bratavia.berbixverify.types.CaptureMethod

import app.R.id as ViewIds
import app.R.layout as LayoutIds
import app.R.dimen as DimenIds
import app.R.drawable as DrawableIds
import app.R.string as StringIds
import sdk.VerifyConfig
import sdk.ExitResult
import sdk.FontCertificates

import app.verify.CaptureUtil
import app.verify.ThemeColorUtil
import app.verify.IconUtil
import app.verify.ScreenUtil
import app.verify.TextUtil

import image.ImageUtil
import scanner.ScanCrop

import errors.FlowError
import errors.UserExitError
import errors.ErrorReason
import errors.TransportError
import errors.InvalidCameraStateError
import errors.NoCameraPermissionsError
import errors.CameraLaunchError
import errors.StructuredError

import flow.FlowController
import flow.FlowListener
import flow.V1Manager

import screens.ScreenRenderer

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceDetection

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BrataviaActivity : AppCompatActivity(), FlowListener {
    /**
     * Becomes true only in startV1Flow; after that, onBackPressed skips the fragment's BackHandler
     * and always shows the exit dialog.
     */
    private var v1Started = false
    /**
     * Null until onV1Loaded or startV1Flow assigns it, so every use goes through a safe call and
     * does nothing before then.
     */
    var v1Manager: V1Manager? = null
    /**
     * Created in startV1Flow; onScreenAction and onActivityResult render through it only once it
     * exists.
     */
    private var screenRenderer: ScreenRenderer? = null
    private var flowController: FlowController? = null
    private lateinit var config: VerifyConfig
    private var progressBar: ProgressBar? = null
    private var contentContainer: LinearLayoutCompat? = null
    private var loadingTextView: TextView? = null
    /**
     * The currently shown fragment if it implements CameraPermissionListener; set by showFragment,
     * cleared by removeCaptureFragment, and used by onRequestPermissionsResult.
     */
    private var permissionCallback: CameraPermissionListener? = null
    /**
     * The currently shown fragment if it implements BackHandler; onBackPressed gives it first
     * chance at a back press before the flow has started.
     */
    private var backHandlerFragment: BackHandler? = null
    /**
     * Bound to the looper of the "fonts" HandlerThread in onCreate, so font request callbacks run
     * there rather than on the main thread; its looper is quit in onDestroy.
     */
    private lateinit var fontsHandler: Handler
    /**
     * Upper bound in milliseconds for each blocking Tasks.await on an ML Kit task, both during
     * warm-up and during barcode scanning.
     */
    private val timeoutMillis: Long = 1000
    /**
     * Keyed by the logo string exactly as it appears in HeaderContent, before resolveUrl is
     * applied. Entries are written only by applyLogo on the main thread, so a failed download
     * leaves no entry and a later bind tries again.
     */
    private var logoCache: MutableMap<String?, Drawable?> = LinkedHashMap()
    /**
     * Lets worker threads hand results back to the main thread, where views and V1Manager are
     * used.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Reassigned by every createImageFile call; onActivityResult reads it, so the file created
     * last is the one processed. It is lateinit, so reading it before any createImageFile call
     * throws.
     */
    lateinit var currentPhotoFile: File
    /**
     * Chosen in launchFilePicker from the directive's captures; decodeAndRotate later reads it
     * with a non-null assertion, and its pickFile action decides where plain photos are submitted.
     */
    var capture: Capture? = null
        private set
    /**
     * Written by showLoading, onScreenAction and showCapture, and saved under "v1_current_state"
     * in onSaveInstanceState.
     */
    private var state: ActivityState = ActivityState.LOADING
    /**
     * A null footer hides the whole group; otherwise each of the three slots is bound on its own
     * and hidden whenever its text is null.
     */
    private fun bindFooter(footer: Footer?) {
        val footerGroup = findViewById<ConstraintLayout>(ViewIds.footer)
        if (footer == null) {
            footerGroup.visibility = View.GONE
            return
        }
        val left = footerGroup.findViewById<TextView>(ViewIds.footerLeft)
        val center = footerGroup.findViewById<TextView>(ViewIds.footerCenter)
        val right = footerGroup.findViewById<TextView>(ViewIds.footerRight)
        bindFooterText(footer.left, left)
        bindFooterText(footer.right, right)
        bindFooterText(footer.center, center)
    }

    /**
     * The text is converted from markdown to a spannable. A tapped link's URL is parsed by
     * BrataviaActionAdapter into an action and passed to v1Manager.performAction with an empty
     * map, and the callback then returns true. If the conversion yields null, the raw markdown
     * text is shown instead.
     */
    private fun bindFooterText(footerText: String?, textView: TextView) {
        if (footerText != null) {
            textView.visibility = View.VISIBLE
            val spanned = TextUtil.markdownToSpannable(footerText, { actionUrl ->
                v1Manager?.performAction(BrataviaActionAdapter().fromJson(actionUrl), true, LinkedHashMap())
                true
            }, false)
            textView.text = spanned ?: footerText
            v1Manager?.typeface()?.let { textView.typeface = it }
            // Without LinkMovementMethod, the link spans inside a TextView do not react to taps.
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.setLinkTextColor(ThemeColorUtil.linkColor(v1Manager?.theme(), resources))
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun bindHeader(header: Header?) {
        val group = findViewById<ConstraintLayout>(ViewIds.header)
        if (header == null) {
            group.visibility = View.GONE
            return
        }
        val left = group.findViewById<TextView>(ViewIds.headerLeft)
        val center = group.findViewById<TextView>(ViewIds.headerCenter)
        val right = group.findViewById<TextView>(ViewIds.headerRight)
        bindHeaderText(left, header.left)
        bindHeaderText(right, header.right)
        bindHeaderText(center, header.center)
    }

    /**
     * Shows either the text or the badge, adds an optional icon or a logo on the left, and
     * switches between badge styling and plain black text. A null content hides the view.
     */
    private fun bindHeaderText(textView: TextView, content: HeaderContent?) {
        if (content != null) {
            textView.visibility = View.VISIBLE
            var textContent = content.text
            val badge = content.badge
            // A badge that is not blank replaces the text; for example, text "Step 2" with badge
            // "New" displays "New".
            if (badge != null && badge.isNotBlank()) {
                textContent = content.badge
            }
            val spanned = TextUtil.markdownToSpannable(textContent ?: "", { actionUrl ->
                v1Manager?.performAction(BrataviaActionAdapter().fromJson(actionUrl),
                    true, LinkedHashMap())
                true
            })
            textView.text = spanned ?: textContent ?: ""
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.setLinkTextColor(ThemeColorUtil.linkColor(v1Manager?.theme(), resources))
            v1Manager?.typeface()?.let { textView.typeface = it }
            // setCompoundDrawables draws with the drawable's own bounds, so the icon is sized here
            // to the iconSize dimension before it is attached.
            val iconDrawable = IconUtil.loadIcon(textView.resources, content.icon)
            val iconSize: Int = textView.resources.getDimensionPixelSize(DimenIds.iconSize)
            iconDrawable?.setBounds(0, 0, iconSize, iconSize)
            textView.setCompoundDrawables(iconDrawable, null, null, null)
            textView.compoundDrawablePadding = textView.resources.getDimensionPixelSize(DimenIds.iconPadding)
            val icon = content.icon
            // The icon is tinted black unless it asks to keep its original colour; an absent icon
            // gets no tint.
            if (icon != null && !icon.keepOriginalColor) {
                TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(Color.BLACK))
            }
            // A logo takes the left drawable slot in place of the icon. A cached logo is applied
            // at once with logoPadding. Otherwise a single-use executor downloads it, and shutdown
            // still lets the already submitted task run before the thread ends. Binding the same
            // logo again before applyLogo fills the cache starts another download.
            if (content.logo != null) {
                if (logoCache.containsKey(content.logo)) {
                    val logoDrawable = logoCache[content.logo]
                    textView.compoundDrawablePadding = resources.getDimensionPixelSize(DimenIds.logoPadding)
                    textView.setCompoundDrawables(logoDrawable, null, null, null)
                } else {
                    val logoExecutor = Executors.newSingleThreadExecutor()
                    logoExecutor.execute { loadLogo(this@BrataviaActivity, content, textView) }
                    logoExecutor.shutdown()
                }
            }
            // This check uses isNullOrEmpty while the text choice above uses isNotBlank, so a
            // whitespace-only badge keeps the regular text but still gets the white-on-badge
            // styling.
            if (!content.badge.isNullOrEmpty()) {
                textView.setBackgroundResource(DrawableIds.badgeBackground)
                textView.setLinkTextColor(Color.WHITE)
                textView.setTextColor(Color.WHITE)
            } else {
                textView.background = null
                textView.setTextColor(Color.BLACK)
            }
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * Runs on the decode executor's thread and blocks on ML Kit. On attempt 0 it scans scanPhoto,
     * the rotated image; if nothing is found, it calls itself once with attempt 1 on the unrotated
     * bitmap, and that call posts the result. The first barcode that is text, a driver license or
     * PDF417 produces photos from rotatedBitmap with a ScanCrop of its bounding box and raw value,
     * which are submitted under scanner.detect. In every other case, including errors, the
     * unscanned photos are submitted under the capture's pickFile action.
     */
    private fun scanBarcodeForPhotos(
        photos: CapturedPhotos,
        barcodeScanner: BarcodeScanner,
        scanPhoto: Bitmap,
        bitmap: Bitmap,
        rotatedBitmap: Bitmap,
        executorService: ExecutorService,
        scanner: Scanner,
        attempt: Int
    ) {
        val barcodeTask = barcodeScanner.process(InputImage.fromBitmap(scanPhoto, 0))
        try {
            // Tasks.await throws when the task fails or does not finish within timeoutMillis; the
            // catch below turns both cases into a plain submission of the unscanned photos.
            val barcodes = Tasks.await(barcodeTask, timeoutMillis, TimeUnit.MILLISECONDS)
            // nothing found on the first attempt: retry once with the unrotated bitmap
            if (barcodes.isEmpty() && attempt == 0) {
                scanBarcodeForPhotos(photos, barcodeScanner, bitmap, bitmap, rotatedBitmap, executorService, scanner, 1)
                return
            }
            // Barcodes of any other type are skipped, so the loop ends without returning when none
            // qualifies.
            for (barcode in barcodes) {
                when {
                    barcode.valueType == Barcode.TYPE_TEXT || barcode.valueType == Barcode.TYPE_DRIVER_LICENSE ||
                        barcode.format == Barcode.FORMAT_PDF417 -> {
                        val scannedPhotos = CaptureUtil.buildPhotos(
                            this,
                            rotatedBitmap,
                            capture!!,
                            null,
                            ScanCrop(barcode.boundingBox, barcode.rawValue),
                            CaptureMethod.BRATAVIA_OVERLAY
                        )
                        mainHandler.post { notifyScannedPhotos(this@BrataviaActivity, scanner, scannedPhotos) }
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("BrataviaActivity", "Error scanning barcode", e)
        }
        // Reached when no barcode qualifies or scanning threw; exactly one result is posted for
        // each call chain.
        mainHandler.post { notifyPhotosCaptured(this@BrataviaActivity, photos) }
    }

    /**
     * Runs the warm-up on a single-use background thread so the main thread does not wait on ML
     * Kit; shutdown lets the submitted task finish.
     */
    private fun warmUpScanners() {
        val warmUpExecutor = Executors.newSingleThreadExecutor()
        warmUpExecutor.execute { warmUpBarcodeAndFace(this@BrataviaActivity) }
        warmUpExecutor.shutdown()
    }

    /**
     * The primary and title fonts are requested independently, each only when the theme names it.
     * Each loaded Typeface is handed to v1Manager from the fonts thread.
     */
    private fun applyThemeFonts(theme: V1Theme?) {
        theme?.fonts?.primary?.let {
            loadFont(it
            ) { typeface -> v1Manager?.setPrimaryTypeface(typeface) }
        }
        theme?.fonts?.title?.let {
            loadFont(it
            ) { typeface -> v1Manager?.setTitleTypeface(typeface) }
        }
    }

    /**
     * The dialog is dismissed before onExit runs, so an exit that finishes the activity does not
     * leave the dialog showing.
     */
    private fun onDialogOk(onExit: () -> Unit, dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        onExit.invoke()
    }

    private fun onDialogCancel(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }

    /**
     * At onCreate time v1Manager is still null, so the progress bar gets the colour ThemeColorUtil
     * returns for a null theme; showLoading tints it again once a theme may exist.
     */
    private fun findViews() {
        progressBar = findViewById(ViewIds.progressBar)
        progressBar?.let {
            it.indeterminateTintList = ColorStateList.valueOf(ThemeColorUtil.primaryColor(v1Manager?.theme(),
            resources))
        }
        loadingTextView = findViewById(ViewIds.loadingText)
        contentContainer = findViewById(ViewIds.contentContainer)
    }

    /**
     * Strings starting with "http", which includes "https", are returned unchanged. For a relative
     * path, String.replace changes every "api" in the base URL to "verify", and then the path is
     * appended. If baseUrl() is null, Kotlin's nullable plus produces the text "null" followed by
     * the path; URL then rejects it inside loadLogo's try block.
     */
    private fun resolveUrl(maybeRelativeUrl: String): String {
        if (maybeRelativeUrl.startsWith("http")) {
            return maybeRelativeUrl
        }
        val baseUrl = config.baseUrl()
        return baseUrl?.replace("api", "verify") + maybeRelativeUrl
    }

    /**
     * Asks the Google Play services downloadable-fonts provider for a font by name, using the
     * certificates in FontCertificates; the callback runs on fontsHandler's thread.
     */
    private fun loadFont(fontName: String, onLoaded: (Typeface) -> Unit) {
        val query = "name=$fontName"
        val request = FontRequest("com.google.android.gms.fonts", "com.google.android.gms", query, FontCertificates.signatures)
        val fontCallback = FontCallback(onLoaded, fontName)
        FontsContractCompat.requestFont(this, request, fontCallback, fontsHandler)
    }

    /**
     * Adapts the font request callback to a plain lambda; a failed request is only logged, so the
     * views keep the typeface they already had.
     */
    private class FontCallback(private val onLoaded: (Typeface) -> Unit, private val fontName: String) : FontsContractCompat.FontRequestCallback() {
        /**
         * @param typeface the requested font
         */
        override fun onTypefaceRetrieved(typeface: Typeface) {
            onLoaded.invoke(typeface)
        }

        /**
         * @param reason one of `FAIL_REASON_*` - FAIL_REASON_PROVIDER_NOT_FOUND,
         * FAIL_REASON_PROVIDER_SIGNATURE_MISMATCH, FAIL_REASON_WRONG_CERTIFICATES,
         * FAIL_REASON_FONT_LOAD_ERROR, FAIL_REASON_FONT_NOT_FOUND or FAIL_REASON_MALFORMED_QUERY.
         */
        override fun onTypefaceRequestFailed(reason: Int) {
            Log.w("FontDownloading", "Unable to download font $fontName with reason: $reason")
        }
    }

    /**
     * Shows the "just a moment" message, or the generic loading message when that is absent, and
     * then decodes the file on a new single-thread executor. Calling shutdown right after execute
     * still runs the queued task, and the same executor is passed along to the scanning code.
     */
    @Throws(IOException::class)
    private fun processPhotoFile(photoFile: File) {
        val executorService = Executors.newSingleThreadExecutor()
        val message = v1Manager?.directiveResponse()?.directive?.messages?.justAMoment
        showLoading(message ?: v1Manager?.directiveResponse()?.directive?.messages?.loading)
        executorService.execute { decodeAndRotate(photoFile, this@BrataviaActivity, executorService) }
        executorService.shutdown()
    }

    /**
     * commit schedules the fragment replacement asynchronously. The permission and back hooks are
     * taken from whichever interfaces the fragment implements, so a fragment implementing neither
     * clears both.
     */
    fun showFragment(fragment: Fragment, tag: String?) {
        contentContainer?.visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, fragment, tag).commit()
        this.permissionCallback = fragment as? CameraPermissionListener
        this.backHandlerFragment = fragment as? BackHandler
    }

    /**
     * Converts each flow error into an ExitResult code and an "error_reason" extra, then finishes.
     * Singleton errors are compared with == and error classes with is. For example,
     * NoCameraPermissionsError yields NO_CAMERA_PERMISSIONS with "no camera permissions", and a
     * StructuredError's message prefers its readable text over its error text.
     */
    override fun onFlowError(error: FlowError) {
        val result: ExitResult
        val returnIntent: Intent = Intent()
        if (error == UserExitError) {
            returnIntent.putExtra("error_reason", "user exited flow")
            result = ExitResult.USER_EXIT
        } else if (error is ErrorReason) {
            returnIntent.putExtra("error_reason", error.reason)
            result = ExitResult.ERROR
        } else if (error is TransportError) {
            returnIntent.putExtra("error_reason", error.message ?: "unknown API transport error")
            result = ExitResult.ERROR
        } else if (error == InvalidCameraStateError) {
            returnIntent.putExtra("error_reason", "invalid camera state")
            result = ExitResult.UNABLE_TO_LAUNCH_CAMERA
        } else if (error == NoCameraPermissionsError) {
            returnIntent.putExtra("error_reason", "no camera permissions")
            result = ExitResult.NO_CAMERA_PERMISSIONS
        } else if (error == CameraLaunchError) {
            returnIntent.putExtra("error_reason", "unable to launch camera")
            result = ExitResult.UNABLE_TO_LAUNCH_CAMERA
        } else if (error is StructuredError) {
            returnIntent.putExtra("error_reason", "Structured Error: code: ${error.errorResponse.code}" +
                ", message: ${error.errorResponse.readable ?: error.errorResponse.error ?: "unknown Bratavia Structured Error"}")
            result = ExitResult.ERROR
        } else {
            returnIntent.putExtra("error_reason", error.message ?: "unknown error")
            result = ExitResult.ERROR
        }
        setResult(result.code(), returnIntent)
        finish()
    }

    /**
     * With CAMERA permission granted, the camera app is asked to write into a new temp file;
     * without it, the gallery picker is opened instead. Both branches first pick the capture whose
     * photos will be submitted.
     */
    override fun launchFilePicker(pickFileAction: PickFileAction,
                                  response: DirectiveResponse,
                                  v1Manager: V1Manager) {
        if (ContextCompat
            .checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            capture = CaptureUtil.findPickedCapture(pickFileAction, response.directive?.captures)
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // FileProvider resolves this authority against a provider declared in the app
            // manifest; createImageFile also sets currentPhotoFile, which onActivityResult reads
            // once the camera returns.
            val uri = FileProvider.getUriForFile(this,
                "$packageName.bratavia.fileprovider", createImageFile())
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            val isFront =
                capture?.camera?.direction == CameraDirection.USER
            // These facing extras are not defined by MediaStore, so camera apps may ignore them.
            // Before LOLLIPOP_MR1 the legacy Camera.CameraInfo constants are sent instead of the
            // CameraCharacteristics ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING",
                    if (isFront) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)
                takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", isFront)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING",
                    if (isFront) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)
            } else {
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING",
                    if (isFront) CameraInfo.CAMERA_FACING_FRONT else CameraInfo.CAMERA_FACING_BACK)
            }
            try {
                startActivityForResult(takePictureIntent,
                    CAMERA_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                Log.e("BrataviaActivity", "Unable to launch camera picker", e)
                onFlowError(ErrorReason(e.message ?: ""))
            }
        } else {
            capture = CaptureUtil.findPickedCapture(pickFileAction, response.directive?.captures)
            startActivityForResult(Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                GALLERY_REQUEST_CODE)
        }
    }

    /**
     * Defers startV1Flow by 50 ms on the main thread. onDirectiveUpdated routes through here as
     * well, so an update re-sends the new directive's starting action.
     */
    override fun onDirectiveReceived(directiveResponse: DirectiveResponse,
                                     v1Manager: V1Manager) {
        mainHandler.postDelayed({ startV1Flow(this@BrataviaActivity,
            v1Manager,
            directiveResponse) }, 50)
    }

    override fun onDirectiveUpdated(directiveResponse: DirectiveResponse,
                                    v1Manager: V1Manager) {
        onDirectiveReceived(directiveResponse, v1Manager)
    }

    /**
     * Unlike onDirectiveReceived, this sends the directive's action right away and does not
     * recreate the ScreenRenderer.
     */
    override fun onDirectiveAction(directiveResponse: DirectiveResponse,
                                   v1Manager: V1Manager) {
        v1Manager.sendAction(directiveResponse.directive?.action, null)
    }

    override fun onFlowSuccess() {
        setResult(ExitResult.SUCCESS.code())
        finish()
    }

    override fun onFlowCancelled() {
        flowController?.cancel()
    }

    /**
     * Looks up the target screen among the current directive's screens, hides the loading content
     * and renders it. When no screen is found, the null header and footer hide both bars.
     */
    override fun onScreenAction(screenAction: ScreenAction,
                                capturedPhotos: CapturedPhotos?) {
        val screen: Screen? = ScreenUtil.findScreen(screenAction, v1Manager?.directiveResponse()?.directive?.screens)
        contentContainer?.visibility = View.GONE
        screenRenderer?.showScreen(screen, capturedPhotos, v1Manager?.directiveResponse())
        bindHeader(screen?.header)
        bindFooter(screen?.footer)
        state = ActivityState.SCREEN
    }

    /**
     * Processing continues only for a camera or gallery request that returned RESULT_OK while a
     * capture is set. Any other combination, such as a cancelled camera or an unrelated request
     * code, shows the file-processing error toast and lets the renderer handle the failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode != CAMERA_REQUEST_CODE || resultCode != Activity.RESULT_OK || capture == null)
            && (requestCode != GALLERY_REQUEST_CODE || resultCode != Activity.RESULT_OK || capture == null)) {
            val errorMessage = v1Manager?.directiveResponse()?.directive?.messages?.fileProcessingFail ?: getString(StringIds.genericError)
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            screenRenderer?.handleFileError()
            return
        }
        // The picked content is copied into a fresh temp file, which createImageFile also makes
        // currentPhotoFile, so gallery and camera results follow the same path. A result without a
        // URI returns without processing anything.
        if (requestCode == GALLERY_REQUEST_CODE) {
            data?.data?.let {
                val inputStream =
                    contentResolver.openInputStream(it)
                val newFile = createImageFile()
                val fos = FileOutputStream(newFile)
                fos.write(inputStream!!.readBytes())
                fos.close()
                inputStream.close()
            } ?: return
        }
        // For a camera result, this is the file the camera app was told to write in
        // launchFilePicker.
        processPhotoFile(currentPhotoFile)
    }

    /**
     * Once the flow has started, back always asks for confirmation. Before that, a fragment
     * BackHandler gets the press along with a cancel callback. In onExit, the elvis operator fires
     * only when flowController is null, so the activity then ends directly with UserExitError.
     */
    override fun onBackPressed() {
        val onExit: () -> Unit
        if (v1Started) {
            onExit = { flowController?.cancel() ?: onFlowError(UserExitError) }
        } else {
            val backHandler = backHandlerFragment
            if (backHandler != null) {
                backHandler.handleBack { flowController?.cancel() }
                return
            }
            onExit = { flowController?.cancel() ?: onFlowError(UserExitError) }
        }
        showExitDialog(onExit)
    }

    /**
     * The fonts thread is started before anything can request fonts. A missing or wrong "config"
     * extra throws at once. On recreation, the flow is restored from the keys written in
     * onSaveInstanceState, and any capture fragment restored by the fragment manager is removed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handlerThread = HandlerThread("fonts")
        handlerThread.start()
        fontsHandler = Handler(handlerThread.looper)
        supportActionBar?.hide()
        setContentView(LayoutIds.brataviaActivity)
        config = intent.getSerializableExtra("config") as? VerifyConfig
            ?: throw ClassCastException("could not deserialize config from intent")
        flowController = FlowController(this, this, config)
        findViews()
        contentContainer?.visibility = View.VISIBLE
        warmUpScanners()
        if (savedInstanceState == null) {
            flowController?.start()
        } else {
            flowController?.restore(
                savedInstanceState.getParcelable("directive"),
                savedInstanceState.getParcelable("theme"),
                savedInstanceState.getString("auth_header")
            )
            removeCaptureFragment()
        }
    }

    /**
     * quitSafely lets messages that are already due finish, then stops the fonts thread started in
     * onCreate.
     */
    override fun onDestroy() {
        fontsHandler.looper.quitSafely()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which happens when the request is interrupted, is ignored, and
        // only the first permission's result is checked. A denial inside ValmeToFragment
        // releases that fragment instead of ending the flow.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionCallback?.onPermissionGranted()
            } else if (permissionCallback is ValmeToFragment) {
                (permissionCallback as ValmeToFragment).releaseV1()
            } else {
                onFlowError(NoCameraPermissionsError)
            }
        }
    }

    /**
     * The "directive", "theme" and "auth_header" keys match the ones onCreate passes to
     * flowController.restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("directive", v1Manager?.directiveResponse())
        outState.putParcelable("v1_current_state", this.state)
        outState.putParcelable("theme", v1Manager?.theme())
        outState.putString("auth_header", flowController?.authHeader())
    }

    /**
     * Stores the manager so the later safe calls take effect, then starts loading the theme's
     * fonts.
     */
    override fun onV1Loaded(directiveResponse: DirectiveResponse, v1Manager: V1Manager) {
        this.v1Manager = v1Manager
        applyThemeFonts(v1Manager.theme())
    }

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss stamp; createTempFile adds a unique part, so two
     * calls within the same second still get different files. getExternalFilesDir returns null
     * when storage is unavailable, which becomes an IOException. The new file also replaces
     * currentPhotoFile.
     */
    @Throws(IOException::class)
    fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir("bratavia") ?: throw IOException("Storage currently unavailable")
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        currentPhotoFile = image
        return image
    }

    /**
     * commitNow removes the fragment synchronously, so a showCapture right afterwards no longer
     * finds it by its tag and creates a fresh one.
     */
    override fun removeCaptureFragment() {
        val fragment: Fragment? = supportFragmentManager.findFragmentByTag(ValmeToFragment::class.java.simpleName)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
            this.permissionCallback = null
        }
    }

    /**
     * Brings the content container forward, hides the loading and status panels, shows the message
     * or empty text, and re-tints the progress bar with the theme colour.
     */
    override fun showLoading(message: String?) {
        contentContainer?.visibility = View.VISIBLE
        findViewById<View>(ViewIds.loadingPanel).visibility = View.GONE
        findViewById<View>(ViewIds.statusPanel).visibility = View.GONE
        v1Manager?.typeface()?.let { loadingTextView?.typeface = it }
        loadingTextView?.text = message ?: ""
        progressBar?.indeterminateTintList = ColorStateList.valueOf(ThemeColorUtil.primaryColor(v1Manager?.theme(), resources))
        state = ActivityState.LOADING
    }

    /**
     * Lays out the capture view, with the header shown and the footer hidden, and ends the flow if
     * the action matches no capture. An existing ValmeToFragment, found by the same class-name tag
     * removeCaptureFragment uses, is reconfigured through setup rather than replaced; otherwise a
     * new one is created with the capture in its "capture" argument.
     */
    override fun showCapture(action: CaptureAction, response: DirectiveResponse, v1Manager: V1Manager) {
        findViewById<View>(ViewIds.loadingPanel).visibility = View.GONE
        findViewById<View>(ViewIds.statusPanel).visibility = View.GONE
        findViewById<View>(ViewIds.header).visibility = View.VISIBLE
        findViewById<View>(ViewIds.footer).visibility = View.GONE
        contentContainer?.visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.fragmentContainer).visibility = View.VISIBLE
        val capture = CaptureUtil.findCapture(action, response.directive?.captures)
        if (capture == null) {
            onFlowError(ErrorReason(
                "unable to find capture"))
            return
        }
        bindHeader(capture.header)
        bindFooter(null)
        var captureFragment = supportFragmentManager
            .findFragmentByTag(ValmeToFragment::class.java.simpleName)
        if (captureFragment is ValmeToFragment) {
            captureFragment.setup(capture, v1Manager)
        } else {
            captureFragment = ValmeToFragment()
            val arguments = Bundle()
            arguments.putParcelable("capture", capture)
            captureFragment.arguments = arguments
            showFragment(captureFragment, ValmeToFragment::class.java.simpleName)
        }
        state = ActivityState.CAPTURE
    }

    /**
     * OK dismisses the dialog and runs onExit, while Cancel only dismisses it. The buttons are
     * recoloured after show because AlertDialog.getButton returns null until the dialog has been
     * shown.
     */
    override fun showExitDialog(onExit: () -> Unit) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(StringIds.dialogTitle)
            .setMessage(StringIds.dialogMessage)
            .setPositiveButton(android.R.string.ok) { dialogInterface: DialogInterface, i: Int ->
                this.onDialogOk(onExit, dialogInterface, i)
            }
            .setNegativeButton(android.R.string.cancel) { dialogInterface: DialogInterface, i: Int ->
                this.onDialogCancel(dialogInterface, i)
            }.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeColorUtil.primaryColor(v1Manager?.theme(), resources))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
    }

    /**
     * Parcelled as its constant name. Reading back uses valueOf, so a null or unknown name throws
     * instead of yielding a default.
     */
    internal enum class ActivityState : Parcelable {
        LOADING, SCREEN, CAPTURE;

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ActivityState?> = object : Parcelable.Creator<ActivityState?> {
                override fun createFromParcel(`in`: Parcel): ActivityState? {
                    return valueOf(`in`.readString()!!)
                }

                override fun newArray(size: Int): Array<ActivityState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        /**
         * onRequestPermissionsResult acts only on PERMISSION_REQUEST_CODE, and onActivityResult
         * tells the camera and gallery results apart by the other two codes.
         */
        private const val PERMISSION_REQUEST_CODE = 2
        private const val CAMERA_REQUEST_CODE = 3
        private const val GALLERY_REQUEST_CODE = 4

        /**
         * Photos without a scan result are submitted under the capture's pickFile action.
         */
        private fun notifyPhotosCaptured(activity: BrataviaActivity, photos: CapturedPhotos) {
            activity.v1Manager?.submitPhotos(activity.capture?.pickFile, photos)
        }

        /**
         * Photos carrying a barcode crop are submitted under the scanner's detect action.
         */
        private fun notifyScannedPhotos(activity: BrataviaActivity, scanner: Scanner, photos: CapturedPhotos) {
            activity.v1Manager?.submitPhotos(scanner.detect, photos)
        }

        /**
         * forces loading of barcode & face detection libraries
         */
        private fun warmUpBarcodeAndFace(activity: BrataviaActivity) {
            // Both scans on a blank 100x100 bitmap are started before either is awaited, so they
            // run concurrently. Each await is limited to timeoutMillis, and any failure is only
            // logged.
            try {
                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_PDF417)
                    .build()
                val photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                val barcodeScanner = BarcodeScanning.getClient(options)
                val barcodeTask = barcodeScanner.process(InputImage.fromBitmap(photo, 0))

                val detectorOptions = FaceDetectorOptions.Builder().build()
                val detector = FaceDetection.getClient(detectorOptions)

                val faceTask = detector.process(InputImage.fromBitmap(photo, 0))
                Tasks.await(barcodeTask, activity.timeoutMillis, TimeUnit.MILLISECONDS)
                Tasks.await(faceTask, activity.timeoutMillis, TimeUnit.MILLISECONDS)
                barcodeScanner.close()
                detector.close()
            } catch (e: Exception) {
                Log.w("DUMMY_SCANNER", "Unable to run dummy task scan.", e)
            }
        }

        /**
         * Submits under the same pickFile action as notifyPhotosCaptured; decodeAndRotate uses it
         * when no barcode scan is run.
         */
        private fun notifyPhotosReady(activity: BrataviaActivity, photos: CapturedPhotos) {
            activity.v1Manager?.submitPhotos(activity.capture?.pickFile, photos)
        }

        /**
         * Runs on the executor from processPhotoFile. The EXIF orientation maps to a rotation in
         * degrees: ROTATE_90 gives 90, ROTATE_180 gives 180, ROTATE_270 gives 270, and any other
         * value, including flips and undefined, gives 0.
         */
        private fun decodeAndRotate(currentPhotoFile: File, activity: BrataviaActivity, executorService: ExecutorService) {
            val exif = ExifInterface(currentPhotoFile.absolutePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            val degree = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    90
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    180
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    270
                }
                else -> {
                    0
                }
            }
            val bitmap = BitmapFactory.decodeFile(currentPhotoFile.absolutePath, BitmapFactory.Options())
            // The photo file is deleted as soon as it is decoded, so it exists only between the
            // camera or gallery write and this step.
            currentPhotoFile.delete()
            val rotatedBitmap = ImageUtil.rotate(bitmap, degree)
            val photos = CaptureUtil.buildPhotos(
                activity,
                rotatedBitmap,
                activity.capture!!,
                captureMethod = CaptureMethod.FILE_UPLOAD
            )
            // Only the capture's first scanner is considered, and a scan runs only when it is
            // PDF_417 and its detect action is SUBMIT; otherwise the unscanned photos are posted.
            val scanner = activity.capture?.scanners?.firstOrNull()
            if (scanner != null && scanner.type == ScanType.PDF_417) {
                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_PDF417)
                    .build()
                val barcodeScanner = BarcodeScanning.getClient(options)
                if (ActionType.SUBMIT == scanner.detect?.actionType) {
                    activity.scanBarcodeForPhotos(
                        photos, barcodeScanner, rotatedBitmap,
                        bitmap, rotatedBitmap, executorService, scanner, 0
                    )
                    // scanBarcodeForPhotos blocks until scanning is done, so the client is closed
                    // only after every attempt has finished.
                    barcodeScanner.close()
                    return
                }
                barcodeScanner.close()
            }
            activity.mainHandler.post { notifyPhotosReady(activity, photos) }
        }

        /**
         * Setting v1Started changes how back is handled. The manager is passed to ScreenRenderer
         * in two roles, and the directive's starting action is sent with no photos.
         */
        private fun startV1Flow(activity: BrataviaActivity, v1Manager: V1Manager, directiveResponse: DirectiveResponse) {
            activity.v1Started = true
            activity.screenRenderer = ScreenRenderer(activity, v1Manager, v1Manager)
            activity.v1Manager = v1Manager
            val directive = directiveResponse.directive
            v1Manager.sendAction(directive?.action, null)
        }

        /**
         * Runs on a worker thread. It resolves a relative logo path against the verify host,
         * decodes the downloaded image, sizes it to logoSize, and posts it to the main thread. Any
         * exception is only logged, so the header keeps its icon.
         */
        private fun loadLogo(activity: BrataviaActivity, content: HeaderContent, textView: TextView) {
            try {
                val url = URL(activity.resolveUrl(content.logo!!))
                val connection = url.openConnection()
                val logo = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                if (activity.resources != null) {
                    val logoDrawable = BitmapDrawable(activity.resources, logo)
                    val size = activity.resources.getDimensionPixelSize(DimenIds.logoSize)
                    logoDrawable.setBounds(0, 0, size, size)
                    activity.mainHandler.post { applyLogo(activity, content, logoDrawable, textView) }
                }
            } catch (e: Exception) {
                Log.w("BrataviaActivity", "Unable to download logo image", e)
            }
        }

        /**
         * Runs on the main thread. It caches the drawable under the unresolved logo key and puts
         * it on the TextView captured when the download started, replacing that view's icon.
         */
        private fun applyLogo(activity: BrataviaActivity, content: HeaderContent, logoDrawable: BitmapDrawable, textView: TextView) {
            activity.logoCache[content.logo] = logoDrawable
            textView.compoundDrawablePadding = activity.resources.getDimensionPixelSize(DimenIds.logoPadding)
            textView.setCompoundDrawables(logoDrawable, null, null, null)
        }
    }
}
