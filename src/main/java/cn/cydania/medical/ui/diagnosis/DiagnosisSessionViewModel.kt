/*
 * Runs a multi-step diagnosis photo session: the current DiagnosisSessionState lives in a
 * StateFlow, and every change is mirrored into SavedStateHandle so a recreated process can rebuild
 * it. A capture or an import claims the single activeAttempt slot, checks whether the step's
 * earlier photo still exists, saves through DiagnosisPhotoRepository, then settles on the main
 * thread as success or failure, which frees the slot. After a success an optional PictureValidator
 * checks the preview, tagged with validationGeneration so stale results can be dropped. At
 * construction, leftover temp captures are deleted, and a saved session starts in a restoring
 * state until restoreState re-checks each saved URI.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import cn.cydania.medical.data.DiagnosisPhotoExistence
import cn.cydania.medical.data.DiagnosisPhotoNaming
import cn.cydania.medical.data.DiagnosisPhotoRepository
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the session state and the one in-flight photo transaction. Entry points reject work while
 * isRestoring is set or an attempt is active, so state changes stay serialized around that slot.
 */
internal class DiagnosisSessionViewModel(
    private val savedStateHandle: SavedStateHandle,
    internal val photoRepository: DiagnosisPhotoRepository,
    private val clock: Clock,
    cacheDirectory: File = File(requireNotNull(System.getProperty("java.io.tmpdir"))),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val pictureValidator: PictureValidator? = null
) : ViewModel() {
    /**
     * Snapshot of the step taken when a transaction starts. Slot checks use data-class equality,
     * and the ever-increasing id keeps two attempts on the same step unequal.
     */
    internal data class CaptureAttempt(
        val id: Long,
        val outputDirectory: String,
        val stepIndex: Int,
        val step: DiagnosisStep,
        val photoUri: String?,
        val unavailableUri: String?
    )

    /**
     * Raw values read back from SavedStateHandle, lightly validated but not yet checked against
     * storage.
     */
    internal data class RestorationSnapshot(
        val outputDirectory: String,
        val steps: List<DiagnosisStep>,
        val photoUris: List<String?>,
        val unavailablePhotoUris: List<String?>,
        val currentStep: Int,
        val destination: DiagnosisDestination,
        val returnToReviewAfterCapture: Boolean,
        val partialReview: Boolean
    )

    /**
     * Temp capture files go here and are swept at construction.
     */
    private val diagnosisCacheDirectory = File(cacheDirectory, DIAGNOSIS_CACHE_DIRECTORY)
    /**
     * When no sessionActive flag was saved, the session counts as active if an output directory
     * was saved.
     */
    private var hasActiveSession: Boolean = savedStateHandle[KEY_SESSION_ACTIVE]
        ?: savedStateHandle.contains(KEY_OUTPUT_DIRECTORY)
    // 仅保留仍处于活动状态的会话目录，避免新会话重复签发同一目录。
    private val issuedSessionDirectories = mutableSetOf<String>().apply {
        // Only an active session's directory blocks reuse in freshSession; an idle placeholder
        // directory is not reserved.
        if (hasActiveSession) {
            savedStateHandle.get<String>(KEY_OUTPUT_DIRECTORY)?.let(::add)
        }
    }
    /**
     * Long.MIN_VALUE means no session has been issued yet; in freshSession, MIN_VALUE + 1 loses to
     * the clock, so the current time wins.
     */
    private var lastIssuedEpochSecond: Long = savedStateHandle[KEY_LAST_SESSION_EPOCH_SECOND] ?: Long.MIN_VALUE
    /**
     * Must be initialized before _state, whose initial value is derived from it.
     */
    private val restorationSnapshot = readRestorationSnapshot()
    /**
     * A restored session first shows a placeholder with isRestoring = true, which blocks user
     * input until restoreState finishes in init.
     */
    internal val _state = MutableStateFlow(restorationSnapshot?.restoringState() ?: idleSession())
    /**
     * Non-null while a capture or import is running; it is cleared only by settleSuccess or
     * settleFailure for the matching attempt.
     */
    private var activeAttempt: CaptureAttempt? = null
    /**
     * Pre-incremented, so the first attempt gets id 1.
     */
    private var nextAttemptId = 0L
    /** 预览图片校验绑定的照片会话版本，避免旧异步结果写入新照片。 */
    internal var validationGeneration = 0L
    /**
     * Handle of the running preview validation, so it can be cancelled when the photo changes.
     */
    private var validationJob: Job? = null
    /** 进程重建前是否正在等待照片确认。 */
    private val restoredPreview: Boolean = savedStateHandle["awaiting_photo_confirmation"] ?: false

    /**
     * Read-only view for the UI; writes go through update.
     */
    val state: StateFlow<DiagnosisSessionState> = _state.asStateFlow()

    /**
     * Runs after every property initializer above. Restoration is async because existence checks
     * run on ioDispatcher; a fresh idle state is persisted right away instead.
     */
    init {
        sweepAbandonedCaptures()
        restorationSnapshot?.let { snapshot ->
            viewModelScope.launch {
                update(restoreState(snapshot))
                validatePreview()
            }
        } ?: persist(_state.value)
    }

    /**
     * Ignored while a transaction or restoration is running, so an in-flight save cannot land in a
     * newly issued directory.
     */
    fun startNewSession(steps: List<DiagnosisStep> = DiagnosisStep.entries) {
        // 拍照事务进行中或正在恢复时不得重置会话。
        if (activeAttempt != null || _state.value.isRestoring) {
            return
        }
        // Set before update so that persist records the session as active.
        hasActiveSession = true
        // Bumps the generation so a validation result for the old session's photo is discarded.
        cancelValidation()
        update(freshSession(steps))
    }

    /** 结束当前会话并回到空闲状态。 */
    fun clearSession() {
        // Same guard as startNewSession, for the same reason.
        if (activeAttempt != null || _state.value.isRestoring) {
            return
        }
        // The idle state persisted next is saved with sessionActive = false.
        hasActiveSession = false
        cancelValidation()
        update(idleSession())
    }

    /**
     * Forwards UI actions to the reducer. While an attempt is active, only ClearCaptureError gets
     * through.
     */
    fun onAction(action: DiagnosisAction) {
        if (_state.value.isRestoring) {
            return
        }
        if (activeAttempt != null && action != DiagnosisAction.ClearCaptureError) {
            return
        }
        // 重拍前先废弃在途校验，再更新状态。
        if (action == DiagnosisAction.RetakePhoto) {
            // Doing this before the reducer runs means a validation finishing in between cannot
            // apply to the photo being retaken.
            cancelValidation()
        }
        // The reducer result is persisted by update.
        update(_state.value.reduceDiagnosis(action))
    }

    /**
     * The existence check runs on ioDispatcher. The flag passed on is true for Present and for
     * Error, that is, for anything except a confirmed Absent.
     */
    fun onReviewPhotoLoadFailed(index: Int, uri: String) {
        if (_state.value.isRestoring) {
            return
        }
        // The reducer reads _state.value after the IO hop, so it sees any state changes made
        // meanwhile.
        viewModelScope.launch {
            val existence = withContext(ioDispatcher) { photoRepository.existence(uri) }
            update(
                _state.value.reduceDiagnosis(
                    DiagnosisAction.ReviewPhotoUnavailable(index, uri, existence != DiagnosisPhotoExistence.Absent)
                )
            )
        }
    }

    /**
     * Returns true only if the attempt is still active once launch returns. viewModelScope starts
     * on Main.immediate, so executeCapture runs eagerly until it first suspends. With no earlier
     * URIs and a failing createTempFile, it settles a failure before launch returns, and this
     * returns false.
     */
    fun captureCurrentStep(controller: DiagnosisCameraController): Boolean {
        val current = _state.value
        // Also refuses while a photo awaits confirmation or the screen is not CAPTURE.
        if (activeAttempt != null || current.isRestoring || current.isCapturing ||
            current.awaitingConfirmation ||
            current.destination != DiagnosisDestination.CAPTURE
        ) {
            return false
        }
        // Captures the step and its current URIs so later code can tell whether state moved on.
        val attempt = CaptureAttempt(
            id = ++nextAttemptId,
            outputDirectory = current.outputDirectory,
            stepIndex = current.currentStep,
            step = current.steps[current.currentStep],
            photoUri = current.photoUris[current.currentStep],
            unavailableUri = current.unavailablePhotoUris[current.currentStep]
        )
        // The slot is claimed before the reducer runs, so a re-entrant call during update sees it
        // taken.
        activeAttempt = attempt
        update(_state.value.reduceDiagnosis(DiagnosisAction.CaptureStarted))
        viewModelScope.launch { executeCapture(attempt, controller) }
        return activeAttempt == attempt
    }

    /**
     * 导入用户选中的图片作为当前步骤照片，与拍照共用同一事务槽位与原照片回退流程。
     * 事务已开始时返回 true。
     */
    fun importCurrentStep(sourceUri: String): Boolean {
        // A blank source is rejected before any slot is claimed.
        if (sourceUri.isBlank()) {
            return false
        }
        val current = _state.value
        if (activeAttempt != null || current.isRestoring || current.isCapturing ||
            current.awaitingConfirmation ||
            current.destination != DiagnosisDestination.CAPTURE
        ) {
            return false
        }
        val attempt = CaptureAttempt(
            id = ++nextAttemptId,
            outputDirectory = current.outputDirectory,
            stepIndex = current.currentStep,
            step = current.steps[current.currentStep],
            photoUri = current.photoUris[current.currentStep],
            unavailableUri = current.unavailablePhotoUris[current.currentStep]
        )
        activeAttempt = attempt
        update(_state.value.reduceDiagnosis(DiagnosisAction.CaptureStarted))
        viewModelScope.launch { executeImport(attempt, sourceUri) }
        return activeAttempt == attempt
    }

    /** 仅允许在无照片事务时切换镜头。 */
    fun switchLens(controller: DiagnosisCameraController): Boolean {
        // Lens switching is refused while a transaction, capture flag or restoration is active.
        if (activeAttempt != null || _state.value.isCapturing || _state.value.isRestoring) {
            return false
        }
        controller.switchLens()
        return true
    }

    /**
     * Takes one photo into a temp file and hands it to replacePhoto with the URI to fall back on.
     * Every path ends in exactly one settle call, and finally removes the temp file.
     */
    private suspend fun executeCapture(
        attempt: CaptureAttempt,
        controller: DiagnosisCameraController
    ) {
        // Kept outside try so finally can delete whatever file was created.
        var capturedFile: File? = null
        try {
            // Throws when the earlier photo's existence is unknown; the generic catch turns that
            // into a failure.
            val previousUri = resolvePreviousPhoto(attempt)
            diagnosisCacheDirectory.mkdirs()
            // For stepIndex 0 the name is diagnosis-1-<random>.jpg, matching the .jpg filter in
            // sweepAbandonedCaptures.
            val file = File.createTempFile(
                "diagnosis-${attempt.stepIndex + 1}-",
                ".jpg",
                diagnosisCacheDirectory
            ).also { capturedFile = it }
            val result = controller.captureTo(file)
            if (result.isSuccess) {
                // 保存不可取消，保存完成后再回到主线程结算。
                withContext(NonCancellable) {
                    // replacePhoto has returned before finally deletes the temp file.
                    val saved = withContext(ioDispatcher) {
                        photoRepository.replacePhoto(attempt.outputDirectory, attempt.step, file, previousUri)
                    }
                    withContext(Dispatchers.Main.immediate) {
                        // The errorMessage fallback covers failures that carry no message.
                        if (saved.isSuccess) {
                            settleSuccess(attempt, saved.getOrThrow())
                        } else {
                            settleFailure(attempt, saved.errorMessage("拍摄失败，请重试"))
                        }
                    }
                }
            } else {
                settleFailure(
                    attempt,
                    result.errorMessage("拍摄失败，请重试")
                )
            }
        } catch (_: CancellationException) {
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                settleFailure(attempt, "拍摄已取消")
            }
        } catch (throwable: Throwable) {
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                settleFailure(attempt, throwable.message ?: "拍摄失败，请重试")
            }
        } finally {
            // Deletes the temp file whatever the outcome. NonCancellable keeps this running after
            // viewModelScope is cancelled.
            withContext(NonCancellable + ioDispatcher) {
                capturedFile?.delete()
            }
            // 事务仍未结算时按未完成处理。
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                // Safety net: if no branch settled this attempt, it is still active, so it is
                // failed here and the slot frees.
                if (activeAttempt == attempt) {
                    settleFailure(attempt, "拍摄未完成，请重试")
                }
            }
        }
    }

    /**
     * Same flow as executeCapture, but the repository reads the chosen source URI directly, so
     * there is no temp file to clean up.
     */
    private suspend fun executeImport(attempt: CaptureAttempt, sourceUri: String) {
        try {
            val previousUri = resolvePreviousPhoto(attempt)
            // The whole save and settle is NonCancellable, so a cleared ViewModel cannot interrupt
            // a half-done import.
            withContext(NonCancellable) {
                val saved = withContext(ioDispatcher) {
                    photoRepository.importPhoto(attempt.outputDirectory, attempt.step, sourceUri, previousUri)
                }
                withContext(Dispatchers.Main.immediate) {
                    if (saved.isSuccess) {
                        settleSuccess(attempt, saved.getOrThrow())
                    } else {
                        settleFailure(attempt, saved.errorMessage("导入图片失败，请重试"))
                    }
                }
            }
        } catch (_: CancellationException) {
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                settleFailure(attempt, "选择图片已取消")
            }
        } catch (throwable: Throwable) {
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                settleFailure(attempt, throwable.message ?: "导入图片失败，请重试")
            }
        } finally {
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                // Frees the slot if no earlier branch settled the attempt.
                if (activeAttempt == attempt) {
                    settleFailure(attempt, "导入图片未完成，请重试")
                }
            }
        }
    }

    /**
     * 确认原照片状态，清理状态中已失效的引用，并返回应回退的照片 URI。
     */
    private suspend fun resolvePreviousPhoto(attempt: CaptureAttempt): String? {
        // Null when the step had no photo. An Error aborts the transaction instead of risking an
        // overwrite with the wrong fallback.
        val retainedExistence = attempt.photoUri
            ?.let { uri -> withContext(ioDispatcher) { photoRepository.existence(uri) } }
        if (retainedExistence is DiagnosisPhotoExistence.Error) {
            throw IllegalStateException("无法确认原照片状态，请重试", retainedExistence.cause)
        }
        // The unavailable URI is checked only when the retained photo is not Present, since a
        // Present retained photo is the fallback anyway.
        val unavailableExistence = attempt.unavailableUri
            ?.takeIf { retainedExistence != DiagnosisPhotoExistence.Present }
            ?.let { uri -> withContext(ioDispatcher) { photoRepository.existence(uri) } }
        if (unavailableExistence is DiagnosisPhotoExistence.Error) {
            throw IllegalStateException("无法确认原照片状态，请重试", unavailableExistence.cause)
        }
        // State edits happen on main, and only if this attempt still owns the slot.
        withContext(Dispatchers.Main.immediate) {
            if (activeAttempt != attempt) {
                return@withContext
            }
            // These start as the current lists; each is replaced by a copy only when a stale entry
            // is cleared.
            var photoUris = _state.value.photoUris
            var unavailableUris = _state.value.unavailablePhotoUris
            // 原照片已不存在时，清理状态中仍指向它的引用。
            if (attempt.photoUri != null &&
                retainedExistence == DiagnosisPhotoExistence.Absent &&
                photoUris[attempt.stepIndex] == attempt.photoUri
            ) {
                photoUris = _state.value.photoUris.toMutableList().apply {
                    this[attempt.stepIndex] = null
                }
            }
            if (attempt.unavailableUri != null &&
                unavailableExistence == DiagnosisPhotoExistence.Absent &&
                unavailableUris[attempt.stepIndex] == attempt.unavailableUri
            ) {
                unavailableUris = _state.value.unavailablePhotoUris.toMutableList().apply {
                    this[attempt.stepIndex] = null
                }
            }
            // The identity check detects whether either list was copied above, so update runs only
            // on a real change.
            if (photoUris !== _state.value.photoUris ||
                unavailableUris !== _state.value.unavailablePhotoUris
            ) {
                // Example: [a, null, c] gives 1; with no null entries it gives steps.lastIndex.
                val recoveredHighest = photoUris.indexOfFirst { path -> path == null }
                    .takeIf { it >= 0 } ?: _state.value.steps.lastIndex
                update(
                    _state.value.copy(
                        photoUris = photoUris,
                        unavailablePhotoUris = unavailableUris,
                        maxReachableIndex = recoveredHighest
                    )
                )
            }
        }
        // The retained photo is preferred, then the unavailable one if it still exists; otherwise
        // there is nothing to roll back to.
        return when {
            retainedExistence == DiagnosisPhotoExistence.Present -> attempt.photoUri
            unavailableExistence == DiagnosisPhotoExistence.Present -> attempt.unavailableUri
            else -> null
        }
    }

    /** 结算成功的照片事务，并进入预览校验。 */
    internal fun settleSuccess(attempt: CaptureAttempt, uri: String) {
        if (activeAttempt != attempt) {
            return
        }
        val current = _state.value
        // The last argument tells the reducer whether a validator exists.
        val next = current.reduceDiagnosis(
            DiagnosisAction.PhotoSaved(
                attempt.stepIndex,
                uri,
                pictureValidator != null
            )
        )
        // Falls back to a direct write when the reducer did not put uri at the attempt's step.
        val settledState = if (next.photoUris[attempt.stepIndex] == uri) {
            next
        } else {
            // 归约未写入照片时，直接写入新照片并清除该步骤的失效记录。
            current.copy(
                photoUris = current.photoUris.toMutableList().apply { this[attempt.stepIndex] = uri },
                unavailablePhotoUris = current.unavailablePhotoUris.toMutableList().apply {
                    this[attempt.stepIndex] = null
                },
                isCapturing = false,
                captureError = null
            )
        }
        // The slot is freed before update, so observers of the new state can start another
        // transaction.
        activeAttempt = null
        update(settledState)
        // Runs only if the new state awaits confirmation.
        validatePreview()
    }

    private fun cancelValidation() {
        // Cancellation is cooperative; the generation counter still discards
        // results from a validator that ignores it.
        ++validationGeneration
        // The job is dropped so a later call starts from a clean handle.
        validationJob?.cancel()
        validationJob = null
    }

    /**
     * Starts a check of the current step's photo. Nothing happens without a validator, without
     * awaitingConfirmation, or without a photo at currentStep.
     */
    private fun validatePreview() {
        val validator = pictureValidator ?: return
        val current = _state.value
        if (!current.awaitingConfirmation) {
            return
        }
        // Returns before cancelValidation, so an earlier validation keeps running in that case.
        val photoUri = current.photoUris[current.currentStep] ?: return
        // 先废弃上一张照片的校验，再为新照片启动校验。
        cancelValidation()
        if (current.steps[current.currentStep] == DiagnosisStep.PALATE) {
            // 上颚照片不做校验，直接视为通过。
            update(current.copy(photoValidation = PhotoValidation.Valid))
            return
        }
        // Read after cancelValidation has bumped the counter. Any later cancel makes this value
        // stale.
        val generation = validationGeneration
        // 期间若已重拍或切换照片，丢弃过期结果。
        validationJob = viewModelScope.launch {
            // The action receives the generation and the state snapshot taken here.
            ValidatePreviewAction(validator, photoUri, current, this@DiagnosisSessionViewModel, generation).run()
        }
    }

    /**
     * Ignores attempts that no longer own the slot, so the safety nets in finally are no-ops after
     * a real settle.
     */
    internal fun settleFailure(attempt: CaptureAttempt, message: String) {
        if (activeAttempt != attempt) {
            return
        }
        activeAttempt = null
        update(_state.value.reduceDiagnosis(DiagnosisAction.CaptureFailed(message)))
    }

    /**
     * listFiles returns null when the directory is missing; orEmpty turns that into no work.
     * Delete failures are swallowed per file.
     */
    private fun sweepAbandonedCaptures() {
        diagnosisCacheDirectory.listFiles().orEmpty()
            .filter(File::isFile)
            .filter { file ->
                file.name.endsWith(".jpg") ||
                    file.name.endsWith(".camera")
            }
            .forEach { file -> runCatching { file.delete() } }
    }

    /**
     * Issues a directory name from a strictly increasing second. Example: clock at 1000 and last
     * issued 1000 give 1001; if the path for 1001 is already issued, 1002 is tried, and so on.
     */
    private fun freshSession(steps: List<DiagnosisStep>): DiagnosisSessionState {
        var epochSecond = maxOf(clock.instant().epochSecond, lastIssuedEpochSecond + 1)
        var outputDirectory = DiagnosisPhotoNaming.relativePath(
            LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), clock.zone)
        )
        while (outputDirectory in issuedSessionDirectories) {
            epochSecond += 1
            outputDirectory = DiagnosisPhotoNaming.relativePath(
                LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), clock.zone)
            )
        }
        lastIssuedEpochSecond = epochSecond
        issuedSessionDirectories += outputDirectory
        // Persisted so a recreated ViewModel keeps issuing later seconds.
        savedStateHandle[KEY_LAST_SESSION_EPOCH_SECOND] = epochSecond
        return DiagnosisSessionState.newSession(outputDirectory, steps)
    }

    /**
     * Placeholder only: it neither reserves the directory nor advances lastIssuedEpochSecond.
     */
    private fun idleSession(): DiagnosisSessionState {
        val placeholder = DiagnosisPhotoNaming.relativePath(
            LocalDateTime.now(clock)
        )
        return DiagnosisSessionState.newSession(placeholder)
    }

    /**
     * Returns null when no output directory was saved. Unknown step names are dropped; an empty or
     * duplicate list, for example PALATE twice, falls back to all entries.
     */
    private fun readRestorationSnapshot(): RestorationSnapshot? {
        val outputDirectory = savedStateHandle.get<String>(KEY_OUTPUT_DIRECTORY) ?: return null
        val savedSteps = savedStateHandle.get<ArrayList<String>>(KEY_STEPS)
            ?.mapNotNull { name -> DiagnosisStep.entries.firstOrNull { it.name == name } }
        val steps = savedSteps
            ?.takeIf { it.isNotEmpty() && it.distinct().size == it.size }
            ?: DiagnosisStep.entries
        // A list whose size differs from steps is replaced with all nulls rather than misaligned.
        val photoUris = savedStateHandle.get<ArrayList<String>>(KEY_PHOTO_URIS)
            ?.takeIf { it.size == steps.size } ?: List(steps.size) { null }
        val unavailablePhotoUris = savedStateHandle.get<ArrayList<String>>(KEY_UNAVAILABLE_PHOTO_URIS)
            ?.takeIf { it.size == steps.size } ?: List(steps.size) { null }
        // An unknown destination name falls back to CAPTURE.
        val destination = savedStateHandle.get<String>(KEY_DESTINATION)
            ?.let { name -> DiagnosisDestination.entries.firstOrNull { it.name == name } }
            ?: DiagnosisDestination.CAPTURE
        return RestorationSnapshot(
            outputDirectory = outputDirectory,
            steps = steps,
            photoUris = photoUris,
            unavailablePhotoUris = unavailablePhotoUris,
            currentStep = savedStateHandle[KEY_CURRENT_STEP] ?: 0,
            destination = destination,
            returnToReviewAfterCapture = savedStateHandle[KEY_RETURN_TO_REVIEW] ?: false,
            partialReview = savedStateHandle[KEY_PARTIAL_REVIEW] ?: false
        )
    }

    /**
     * Placeholder shown while restoring. Example: photoUris [a, b, null, d] gives
     * maxReachableIndex 2, and a saved currentStep of 3 is clamped to 2.
     */
    private fun RestorationSnapshot.restoringState(): DiagnosisSessionState {
        val maxReachableIndex = photoUris.indexOfFirst { path -> path == null }
            .takeIf { it >= 0 } ?: steps.lastIndex
        return DiagnosisSessionState(
            outputDirectory = outputDirectory,
            steps = steps,
            currentStep = currentStep.coerceIn(0, maxReachableIndex),
            photoUris = photoUris,
            unavailablePhotoUris = unavailablePhotoUris,
            maxReachableIndex = maxReachableIndex,
            destination = destination,
            returnToReviewAfterCapture = returnToReviewAfterCapture,
            isPartialReview = partialReview,
            isRestoring = true
        )
    }

    /**
     * Rebuilds the session from the snapshot after checking each saved URI, and clears
     * isRestoring.
     */
    private suspend fun restoreState(snapshot: RestorationSnapshot): DiagnosisSessionState {
        // The first list holds retained photos and the second unavailable ones. Null entries count
        // as Absent without a repository call.
        val existences = withContext(ioDispatcher) {
            snapshot.photoUris.map { photo ->
                photo?.let { photoRepository.existence(it) } ?: DiagnosisPhotoExistence.Absent
            } to snapshot.unavailablePhotoUris.map { photo ->
                photo?.let { photoRepository.existence(it) } ?: DiagnosisPhotoExistence.Absent
            }
        }
        // Only photos confirmed Present stay as photos.
        val restoredUris = snapshot.photoUris.mapIndexed { index, photo ->
            photo?.takeIf { existences.first[index] == DiagnosisPhotoExistence.Present }
        }.toMutableList()
        // An Error keeps the retained URI as unavailable so it can be retried. A restored photo,
        // or an unavailable URI confirmed Absent, clears the entry; otherwise the saved
        // unavailable URI is kept.
        val displayUnavailable = snapshot.photoUris.indices.map { index ->
            val retainedUri = snapshot.photoUris[index]
            when {
                // 暂时无法确认时保留原 URI，以便稍后重试。
                retainedUri != null && existences.first[index] is DiagnosisPhotoExistence.Error -> retainedUri
                restoredUris[index] != null ||
                    existences.second[index] == DiagnosisPhotoExistence.Absent -> null
                else -> snapshot.unavailablePhotoUris[index]
            }
        }.toMutableList()
        // True when any saved photo was not confirmed Present.
        val unresolvedRetainedPhoto = snapshot.photoUris.indices.any { index ->
            snapshot.photoUris[index] != null && restoredUris[index] == null
        }
        // Drives the captureError message on the returned state.
        val failedRetainedPhoto = snapshot.photoUris.indices.any { index ->
            snapshot.photoUris[index] != null &&
                existences.first[index] is DiagnosisPhotoExistence.Error
        }
        // 有照片未能恢复时，待确认的当前照片转为失效显示，需重新拍摄。
        if (unresolvedRetainedPhoto && restoredPreview) {
            // currentStep comes from saved state without clamping, hence the bounds check below.
            val pendingStep = snapshot.currentStep
            if (pendingStep in restoredUris.indices) {
                restoredUris[pendingStep]?.let { photo ->
                    displayUnavailable[pendingStep] = photo
                    restoredUris[pendingStep] = null
                }
            }
        }
        // Example: restored [a, null, c] gives firstMissing 1 and maxReachableIndex 1; [a, b, c]
        // gives 2.
        val firstMissing = restoredUris.indexOfFirst { it == null }
        val isComplete = firstMissing == -1
        val maxReachableIndex = if (isComplete) {
            snapshot.steps.lastIndex
        } else {
            firstMissing
        }
        // When unresolvedRetainedPhoto is true, at least one restoredUri is null, so firstMissing
        // is not -1.
        val currentStep = if (unresolvedRetainedPhoto) {
            firstMissing
        } else {
            snapshot.currentStep.coerceIn(0, maxReachableIndex)
        }
        // A complete, non-REVIEW or partial-review destination survives. Any lost photo, or an
        // incomplete full review, sends the user back to CAPTURE.
        val destination = if (!unresolvedRetainedPhoto &&
            (isComplete || snapshot.destination != DiagnosisDestination.REVIEW || snapshot.partialReview)
        ) {
            snapshot.destination
        } else {
            DiagnosisDestination.CAPTURE
        }
        // A user sent from REVIEW to recapture is returned to review afterwards.
        val returnToReviewAfterCapture = snapshot.returnToReviewAfterCapture ||
            (unresolvedRetainedPhoto && snapshot.destination == DiagnosisDestination.REVIEW)
        // currentStep is in range here because it is either firstMissing or clamped to
        // maxReachableIndex.
        val restoredPendingConfirmation = restoredPreview &&
            !unresolvedRetainedPhoto && restoredUris[currentStep] != null &&
            destination == DiagnosisDestination.CAPTURE
        // awaitingConfirmation is only true for a photo that survived restoration on CAPTURE.
        return DiagnosisSessionState(
            outputDirectory = snapshot.outputDirectory,
            steps = snapshot.steps,
            currentStep = currentStep,
            photoUris = restoredUris,
            unavailablePhotoUris = displayUnavailable,
            maxReachableIndex = maxReachableIndex,
            destination = destination,
            returnToReviewAfterCapture = returnToReviewAfterCapture,
            isPartialReview = destination == DiagnosisDestination.REVIEW && !isComplete,
            isRestoring = false,
            captureError = if (failedRetainedPhoto) "照片状态暂时无法确认，请重试" else null,
            awaitingConfirmation = restoredPendingConfirmation
        )
    }

    /**
     * Every state write in this class goes through here, which keeps SavedStateHandle in step with
     * the StateFlow.
     */
    internal fun update(next: DiagnosisSessionState) {
        _state.value = next
        persist(next)
    }

    /**
     * Lists are stored as ArrayList because SavedStateHandle values must be types a Bundle
     * accepts.
     */
    private fun persist(state: DiagnosisSessionState) {
        savedStateHandle[KEY_OUTPUT_DIRECTORY] = state.outputDirectory
        savedStateHandle[KEY_STEPS] = ArrayList(state.steps.map(DiagnosisStep::name))
        savedStateHandle[KEY_CURRENT_STEP] = state.currentStep
        savedStateHandle[KEY_PHOTO_URIS] = ArrayList(state.photoUris)
        savedStateHandle[KEY_UNAVAILABLE_PHOTO_URIS] = ArrayList(state.unavailablePhotoUris)
        savedStateHandle[KEY_DESTINATION] = state.destination.name
        savedStateHandle[KEY_RETURN_TO_REVIEW] = state.returnToReviewAfterCapture
        savedStateHandle[KEY_PARTIAL_REVIEW] = state.isPartialReview
        savedStateHandle[KEY_SESSION_ACTIVE] = hasActiveSession
        // 供进程重建后恢复待确认的预览。
        savedStateHandle["awaiting_photo_confirmation"] = state.awaitingConfirmation
    }

    /**
     * Builds the ViewModel with a SavedStateHandle from the creation extras; ioDispatcher keeps
     * its default.
     */
    internal class Factory(
        internal val photoRepository: DiagnosisPhotoRepository,
        private val clock: Clock,
        private val cacheDirectory: File,
        private val pictureValidator: PictureValidator
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Rejects any requested class this factory cannot produce.
            require(modelClass.isAssignableFrom(DiagnosisSessionViewModel::class.java)) {
                "Unsupported ViewModel class: ${modelClass.name}"
            }
            return DiagnosisSessionViewModel(
                savedStateHandle = extras.createSavedStateHandle(),
                photoRepository = photoRepository,
                clock = clock,
                cacheDirectory = cacheDirectory,
                pictureValidator = pictureValidator
            ) as T
        }
    }

    /**
     * The prefixed keys keep this ViewModel's entries separate in the shared SavedStateHandle.
     */
    private companion object {
        /**
         * Subdirectory of cacheDirectory holding temp captures.
         */
        const val DIAGNOSIS_CACHE_DIRECTORY = "diagnosis-captures"
        const val KEY_OUTPUT_DIRECTORY = "diagnosis.outputDirectory"
        const val KEY_LAST_SESSION_EPOCH_SECOND = "diagnosis.lastSessionEpochSecond"
        const val KEY_STEPS = "diagnosis.steps"
        const val KEY_CURRENT_STEP = "diagnosis.currentStep"
        const val KEY_PHOTO_URIS = "diagnosis.photoUris"
        const val KEY_UNAVAILABLE_PHOTO_URIS = "diagnosis.unavailablePhotoUris"
        const val KEY_DESTINATION = "diagnosis.destination"
        const val KEY_RETURN_TO_REVIEW = "diagnosis.returnToReview"
        const val KEY_PARTIAL_REVIEW = "diagnosis.partialReview"
        const val KEY_SESSION_ACTIVE = "diagnosis.sessionActive"
    }
}

/**
 * Returns the failure's message, or fallback when it has none; a successful Result also yields
 * fallback.
 */
internal fun <T> Result<T>.errorMessage(fallback: String): String = exceptionOrNull()?.message ?: fallback
