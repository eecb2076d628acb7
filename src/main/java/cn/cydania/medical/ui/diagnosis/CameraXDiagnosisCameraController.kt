/*
 * Manages the diagnosis camera's CameraX preview and still-capture session and exposes lens,
 * binding state and active camera id as StateFlows. Each bind, lens switch, camera selection or
 * retry goes through beginBinding. That path replaces the shared deferred ImageCapture, advances
 * the generation, then binds either through the optional driver or through the process camera
 * provider. captureTo suspends on whichever deferred is current and writes a photo through a
 * staging file. The public mutators must run on the main thread; the deferred and generation are
 * read under bindingLock so capture callers on other threads see a consistent pair.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import cn.cydania.medical.data.DevicePreferences
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the CameraX preview and capture use cases for the diagnosis camera.
 *
 * Every bind installs a fresh deferred capture result, and callbacks from an
 * earlier binding are rejected by generation.
 */
internal class CameraXDiagnosisCameraController private constructor(
    context: Context,
    private val bindingDriver: DiagnosisCameraBindingDriver?,
    @Suppress("UNUSED_PARAMETER") constructorMarker: Unit,
) : DiagnosisCameraController {
    /**
     * Production constructor: with no driver the controller binds real CameraX use cases through
     * the process camera provider.
     */
    constructor(context: Context) : this(context, null, Unit)

    /**
     * The Unit marker gives the private constructor a JVM signature distinct from this one, whose
     * driver parameter is non-null.
     */
    constructor(context: Context, bindingDriver: DiagnosisCameraBindingDriver) :
        this(context, bindingDriver, Unit)

    private val applicationContext = context.applicationContext
    /**
     * Provider listeners and capture callbacks run here, so state writes made from them stay on
     * the main thread.
     */
    private val mainExecutor = ContextCompat.getMainExecutor(applicationContext)
    /**
     * Requested once per controller, even when a driver is supplied; later binds attach listeners
     * to the same future.
     */
    private val cameraProviderFuture = ProcessCameraProvider.getInstance(applicationContext)

    private val _canSwitchLens = MutableStateFlow(false)
    override val canSwitchLens: StateFlow<Boolean> = _canSwitchLens.asStateFlow()

    private val _lensFacing = MutableStateFlow(CameraSelector.LENS_FACING_BACK)
    override val lensFacing: StateFlow<Int> = _lensFacing.asStateFlow()

    private val _bindingState = MutableStateFlow<DiagnosisCameraBindingState>(
        DiagnosisCameraBindingState.Initializing,
    )
    override val bindingState: StateFlow<DiagnosisCameraBindingState> =
        _bindingState.asStateFlow()

    /**
     * Camera2 identifier currently bound, or null while nothing is bound.
     *
     * Kept separate from the facing StateFlow because several cameras can share
     * the same facing, each with its own Camera2 id.
     */
    private val _activeCameraId = MutableStateFlow<String?>(null)
    val activeCameraId: StateFlow<String?> = _activeCameraId.asStateFlow()

    private val bindingLock = Any()

    /**
     * Generation token protected by [bindingLock].
     *
     * Every bind, lens switch, retry and unbind advances it. Provider futures
     * and binding completions can therefore reject stale work from a view or
     * lens session that has already been replaced.
     */
    private var bindingGeneration = 0L
    /**
     * Starts out already failed, so a capture attempted before any bind returns a failure at once
     * instead of suspending.
     */
    private var bindingResult = failedBinding("Camera is not bound")
    /**
     * Remembered so that selectCamera, switchLens and retryBinding can rebind without being handed
     * the view again; unbind clears them.
     */
    private var activePreviewView: PreviewView? = null
    private var activeLifecycleOwner: LifecycleOwner? = null
    /**
     * Only the use cases recorded here are unbound on rebind, so other use cases on the shared
     * provider are left alone.
     */
    private var ownedPreview: Preview? = null
    private var ownedImageCapture: ImageCapture? = null
    private var ownedCamera: Camera? = null
    /**
     * Kept across rebinds and reapplied to each newly bound camera.
     */
    private var preferredZoomRatio = 1f
    private var preferredCameraId: String? = null

    /**
     * Lens availability is only probed for the real provider; a failed provider future leaves
     * canSwitchLens false.
     */
    init {
        if (bindingDriver == null) {
            cameraProviderFuture.addListener(
                {
                    runCatching { cameraProviderFuture.get() }
                        .onSuccess(::updateLensAvailability)
                },
                mainExecutor,
            )
        }
    }

    /**
     * Rebinds the active session to the given Camera2 camera id; null returns
     * to selection by lens facing.
     */
    fun selectCamera(cameraId: String?) {
        requireMainThread("selectCamera")
        // Selecting the id that is already preferred causes no rebind; with no active view the id
        // is only stored for the next bind.
        if (preferredCameraId == cameraId) return
        preferredCameraId = cameraId
        val previewView = activePreviewView ?: return
        val lifecycleOwner = activeLifecycleOwner ?: return
        beginBinding(previewView, lifecycleOwner)
    }

    /** Applies the user-selected zoom immediately and after future rebinding. */
    fun setZoomRatio(zoomRatio: Float) {
        requireMainThread("setZoomRatio")
        // First clamped to the preference bounds, then again to the camera's own zoom range in
        // applyPreferredZoom; with no bound camera the value is only stored.
        preferredZoomRatio = zoomRatio.coerceIn(DevicePreferences.MIN_CAMERA_ZOOM, DevicePreferences.MAX_CAMERA_ZOOM)
        ownedCamera?.let(::applyPreferredZoom)
    }

    override fun bind(previewView: PreviewView, lifecycleOwner: LifecycleOwner) {
        requireMainThread("bind")
        beginBinding(previewView, lifecycleOwner)
    }

    override suspend fun captureTo(destination: File): Result<Unit> {
        // Suspends until the current binding completes; a superseded or unbound binding surfaces
        // here as a failed Result.
        val imageCapture = try {
            currentBinding().await()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown rather than wrapped in a Result so the caller's coroutine
            // still cancels normally.
            throw exception
        } catch (exception: Throwable) {
            return Result.failure(exception)
        }
        return captureToStagedFile(destination) { staging ->
            captureImage(imageCapture, staging)
        }
    }

    private suspend fun captureImage(imageCapture: ImageCapture, staging: File): Result<Unit> =
        suspendCancellableCoroutine { continuation ->
            val options = ImageCapture.OutputFileOptions.Builder(staging).build()
            // If the coroutine is cancelled while the picture is being written, the partial
            // staging file is removed.
            continuation.invokeOnCancellation { staging.delete() }
            try {
                imageCapture.takePicture(
                    options,
                    mainExecutor,
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            // The onCancellation handler deletes the staging file when the result
                            // arrives after cancellation and is dropped.
                            continuation.resume(Result.success(Unit)) { _, _, _ -> staging.delete() }
                        }

                        override fun onError(exception: ImageCaptureException) {
                            staging.delete()
                            continuation.resume(Result.failure(exception))
                        }
                    },
                )
            } catch (exception: Throwable) {
                // takePicture can throw synchronously, for instance when the use case is no longer
                // bound; that is also turned into a failed Result.
                staging.delete()
                continuation.resume(Result.failure(exception))
            }
        }

    override fun switchLens() {
        requireMainThread("switchLens")
        // Ignored unless both default front and back cameras were found by updateLensAvailability.
        if (!_canSwitchLens.value) return
        // Clearing the explicit id lets the flipped facing decide the next bind; otherwise the
        // selected id would win.
        preferredCameraId = null
        _lensFacing.value = if (_lensFacing.value == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Without an active view only the facing preference flips; it takes effect at the next
        // bind.
        val previewView = activePreviewView ?: return
        val lifecycleOwner = activeLifecycleOwner ?: return
        beginBinding(previewView, lifecycleOwner)
    }

    override fun retryBinding() {
        requireMainThread("retryBinding")
        val previewView = activePreviewView ?: return
        val lifecycleOwner = activeLifecycleOwner ?: return
        beginBinding(previewView, lifecycleOwner)
    }

    override fun unbind() {
        requireMainThread("unbind")
        synchronized(bindingLock) {
            // Bumping the generation makes any pending provider listener or driver callback return
            // early at its isCurrent check.
            bindingGeneration += 1L
            // Callers awaiting capture fail with this exception; if the deferred had already
            // completed this call does nothing.
            bindingResult.completeExceptionally(
                IllegalStateException("Camera was unbound"),
            )
            bindingResult = failedBinding("Camera is not bound")
        }
        activePreviewView = null
        activeLifecycleOwner = null
        _bindingState.value = DiagnosisCameraBindingState.Initializing
        _activeCameraId.value = null

        bindingDriver?.unbind()
        if (bindingDriver != null) return

        // If the provider future is not done, nothing can have been bound by this controller yet,
        // so dropping references is enough.
        if (cameraProviderFuture.isDone) {
            runCatching { cameraProviderFuture.get() }
                .onSuccess(::unbindOwnedUseCases)
        } else {
            ownedPreview = null
            ownedImageCapture = null
            ownedCamera = null
        }
    }

    /**
     * Generation example: bind makes generation 1; a switchLens before the provider is ready makes
     * it 2; the first listener then sees 1 != 2 and returns, and only generation 2 binds.
     */
    private fun beginBinding(previewView: PreviewView, lifecycleOwner: LifecycleOwner) {
        activePreviewView = previewView
        activeLifecycleOwner = lifecycleOwner
        _bindingState.value = DiagnosisCameraBindingState.Initializing
        _activeCameraId.value = null
        // A fresh deferred per attempt lets captureTo await exactly this binding's ImageCapture.
        val result = CompletableDeferred<ImageCapture>()
        val generation = synchronized(bindingLock) {
            bindingGeneration += 1L
            // Any capture still waiting on the previous binding is released with a failure rather
            // than left suspended.
            bindingResult.completeExceptionally(
                IllegalStateException("Camera binding was superseded"),
            )
            bindingResult = result
            bindingGeneration
        }

        // Driver path: completion is hopped to the main executor and checked against the
        // generation before it changes any state.
        bindingDriver?.let { driver ->
            driver.bind { bindResult ->
                mainExecutor.execute {
                    if (!isCurrent(generation)) return@execute
                    bindResult.fold(
                        onSuccess = {
                            result.complete(ImageCapture.Builder().build())
                            _bindingState.value = DiagnosisCameraBindingState.Ready
                        },
                        onFailure = {
                            completeBindingFailure(generation, result, it)
                        },
                    )
                }
            }
            return
        }

        cameraProviderFuture.addListener(
            {
                // Checked before touching the provider so a listener queued for a replaced binding
                // does nothing.
                if (!isCurrent(generation)) return@addListener
                // A failed provider future becomes an Error binding state rather than an exception
                // on the main thread.
                val cameraProvider = runCatching { cameraProviderFuture.get() }.getOrElse {
                    completeBindingFailure(generation, result, it)
                    return@addListener
                }
                bindOwnedUseCases(
                    provider = cameraProvider,
                    previewView = previewView,
                    lifecycleOwner = lifecycleOwner,
                    generation = generation,
                    result = result,
                )
            },
            mainExecutor,
        )
    }

    private fun bindOwnedUseCases(
        provider: ProcessCameraProvider,
        previewView: PreviewView,
        lifecycleOwner: LifecycleOwner,
        generation: Long,
        result: CompletableDeferred<ImageCapture>,
    ) {
        // Any throw inside, such as from hasCamera or bindToLifecycle, ends in
        // completeBindingFailure with an Error state.
        runCatching {
            // The previous pair is unbound first so the provider holds only the new preview and
            // capture use cases.
            unbindOwnedUseCases(provider)

            val cameraId = preferredCameraId

            // A selected camera id that is no longer present is reported as
            // missing hardware rather than silently replaced.
            val selector = cameraId?.let { selectorForCameraId(it) }

            if (selector != null && !provider.hasCamera(selector)) {
                completeBindingFailure(
                    generation,
                    result,
                    IllegalStateException(
                        "Selected camera is unavailable: $preferredCameraId",
                    ),
                    DiagnosisCameraBindingState.NoHardware,
                )
                return@runCatching
            }

            // Without a selected id, fall back to whichever lens facing exists.
            val fallbackFacing = if (selector == null) selectAvailableLens(provider) else null
            if (selector == null && fallbackFacing == null) {
                completeBindingFailure(
                    generation,
                    result,
                    IllegalStateException("No camera is available"),
                    DiagnosisCameraBindingState.NoHardware,
                )
                return@runCatching
            }

            // Record the facing of the lens that is actually bound.
            if (selector != null) {
                // Reads the Camera2 facing of the selected id; an external or unknown facing
                // leaves lensFacing unchanged.
                val activeInfo = provider.availableCameraInfos.firstOrNull { info ->
                    Camera2CameraInfo.from(info).cameraId == cameraId
                }
                val activeFacing = activeInfo?.let { cameraInfo ->
                    Camera2CameraInfo.from(cameraInfo).getCameraCharacteristic(
                        CameraCharacteristics.LENS_FACING,
                    )
                }
                // The CameraX front and back constants share the Camera2 LENS_FACING values, so
                // the characteristic can be compared directly.
                if (activeFacing == CameraSelector.LENS_FACING_FRONT ||
                    activeFacing == CameraSelector.LENS_FACING_BACK
                ) {
                    _lensFacing.value = activeFacing
                }
            } else {
                _lensFacing.value = checkNotNull(fallbackFacing)
            }
            updateLensAvailability(provider)

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .build()
            // Exactly one of selector and fallbackFacing is non-null here, because the both-null
            // case returned above.
            val effectiveSelector = selector ?: selectorFor(checkNotNull(fallbackFacing))
            val camera = provider.bindToLifecycle(
                lifecycleOwner,
                effectiveSelector,
                preview,
                imageCapture,
            )

            // If a newer binding began meanwhile, the freshly bound pair is released and not
            // recorded as owned.
            if (!isCurrent(generation)) {
                provider.unbind(preview, imageCapture)
                return@runCatching
            }

            ownedPreview = preview
            ownedImageCapture = imageCapture
            ownedCamera = camera
            applyPreferredZoom(camera)
            // Report the physical camera that matches the bound selector.
            val activeCameraId = provider.availableCameraInfos.firstOrNull { cameraInfo ->
                effectiveSelector.filter(listOf(cameraInfo)).isNotEmpty()
            }
                ?.let { Camera2CameraInfo.from(it).cameraId }
            _activeCameraId.value = activeCameraId
            result.complete(imageCapture)
            _bindingState.value = DiagnosisCameraBindingState.Ready
        }.onFailure {
            completeBindingFailure(generation, result, it)
        }
    }

    /**
     * hasCamera may throw this; bindOwnedUseCases catches it through runCatching.
     */
    @Throws(CameraInfoUnavailableException::class)
    private fun selectAvailableLens(provider: ProcessCameraProvider): Int? {
        // Example: front requested on a device with only a back camera gives back; with neither
        // camera present the result is null.
        val requested = _lensFacing.value
        if (provider.hasCamera(selectorFor(requested))) return requested
        val alternate = if (requested == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        return alternate.takeIf { provider.hasCamera(selectorFor(it)) }
    }

    private fun updateLensAvailability(provider: ProcessCameraProvider) {
        // True only when both default back and front cameras exist; any exception while probing
        // counts as false.
        _canSwitchLens.value = runCatching {
            provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) &&
                provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        }.getOrDefault(false)
    }

    private fun selectorFor(lensFacing: Int): CameraSelector =
        CameraSelector.Builder().requireLensFacing(lensFacing).build()

    /**
     * Builds a Camera2 id-filtered [CameraSelector] rather than a
     * facing-filtered one so cameras with the same facing can be targeted
     * independently.
     */
    private fun selectorForCameraId(cameraId: String): CameraSelector =
        CameraSelector.Builder()
            .addCameraFilter { cameraInfos ->
                cameraInfos.filter { info ->
                    Camera2CameraInfo.from(info).cameraId == cameraId
                }
            }
            .build()

    private fun unbindOwnedUseCases(provider: ProcessCameraProvider) {
        // Empty when nothing is owned, in which case the provider is not called.
        val useCases = listOfNotNull(ownedPreview, ownedImageCapture).toTypedArray()
        if (useCases.isNotEmpty()) provider.unbind(*useCases)
        ownedPreview = null
        ownedImageCapture = null
        ownedCamera = null
    }

    /**
     * Example: a zoom state range of 1 to 4 and a preference of 6 sets zoom 4; with no zoom state
     * yet the bounds become 1 and the preference itself.
     */
    private fun applyPreferredZoom(camera: Camera) {
        val zoomState = camera.cameraInfo.zoomState.value
        val minZoom = zoomState?.minZoomRatio ?: 1f
        val maxZoom = zoomState?.maxZoomRatio ?: preferredZoomRatio
        camera.cameraControl.setZoomRatio(
            preferredZoomRatio.coerceIn(minZoom, maxZoom),
        )
    }

    /**
     * Stale generations are ignored so a late failure cannot overwrite the state of a newer
     * binding.
     */
    private fun completeBindingFailure(
        generation: Long,
        result: CompletableDeferred<ImageCapture>,
        failure: Throwable,
        state: DiagnosisCameraBindingState = DiagnosisCameraBindingState.Error(
            failure.message ?: "Camera initialization failed",
        ),
    ) {
        // The default Error state carries the failure's message, or a generic text when the
        // message is null.
        if (!isCurrent(generation)) return
        result.completeExceptionally(failure)
        _bindingState.value = state
    }

    /**
     * Read under the lock because captureTo may run off the main thread while binds replace the
     * deferred.
     */
    private fun currentBinding(): CompletableDeferred<ImageCapture> =
        synchronized(bindingLock) { bindingResult }

    private fun isCurrent(generation: Long): Boolean =
        synchronized(bindingLock) { generation == bindingGeneration }

    private fun requireMainThread(operation: String) {
        // Throws IllegalStateException naming the operation when called from any other thread.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "$operation must be called on the main thread"
        }
    }

    private companion object {
        /**
         * Produces an already-failed deferred used as the placeholder whenever no binding is
         * active.
         */
        fun failedBinding(message: String): CompletableDeferred<ImageCapture> =
            CompletableDeferred<ImageCapture>().apply {
                completeExceptionally(IllegalStateException(message))
            }
    }
}
