/*
 * Exercises the diagnosis capture flow with Compose tests under Robolectric: the camera
 * permission, the camera screen without hardware, capture, picture import, photo validation with
 * its spoken prompt, retake from review, step navigation, restoring a session from saved state and
 * the Pictures folder picker. Most tests build DiagnosisSessionViewModel with sessionViewModel,
 * compose it with show, which picks the camera or review screen from the state's destination, and
 * drive it with captureAndConfirm. Results posted from background work reach the UI only once the
 * main looper is idled, which exists does before every look; waits use a ten-second limit.
 */
package cn.cydania.medical.ui.diagnosis

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.Companion.EXTRA_PERMISSION_GRANT_RESULTS
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import cn.cydania.medical.data.CacheDiagnosisPhotoStore
import cn.cydania.medical.stubs.StandInDiagnosisCameraController
import java.io.File
import java.net.URI
import java.time.Clock
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DiagnosisCaptureTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Passed by show both as the screen's controller and to captureCurrentStep and switchLens, so
     * one instance serves the whole test.
     */
    private val camera = StandInDiagnosisCameraController()

    /**
     * Grants CAMERA through the shadow application, so later permission checks see it granted.
     */
    private fun grantCamera() = shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)

    @Test
    fun cameraPermissionIsAskedOnceOffersSettingsAndIsRecheckedOnResume() {
        // Collects the input of every launch made through the registry.
        val asked = mutableListOf<Any?>()
        val vm = sessionViewModel(DiagnosisStep.TONGUE)
        // The registry answers each launch at once with a denied result, after which the screen
        // offers the system settings.
        show(vm, resultOwner { input -> asked += input; Intent().putExtra(EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)) })
        rule.waitUntil(TIMEOUT) { exists(hasText("前往设置")) }
        assertEquals(listOf(Manifest.permission.CAMERA), asked)
        grantCamera()
        // Moving to STARTED and back to RESUMED gives an onResume after the grant, when the
        // permission is checked again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(TIMEOUT) { exists(hasTestTag("diagnosis_shutter") and isEnabled()) }
        rule.onNodeWithText("前往设置").assertDoesNotExist()
        // The shutter was enabled without a second request: asked still holds one entry.
        assertEquals(1, asked.size)
    }

    @Test
    fun viewfinderWithoutCameraHardwareShowsTheStepOverlayAndARetry() {
        grantCamera()
        // Under Robolectric this controller ends in NoHardware, as the last assertion expects.
        val cameraX = CameraXDiagnosisCameraController(rule.activity)
        // A one-step face session with a fixed output folder, composed directly without a view
        // model.
        val state = DiagnosisSessionState.newSession("Pictures/灵枢云镜/2024-01-01/08_00_00/", listOf(DiagnosisStep.FACE))
        rule.setContent { DiagnosisCameraScreen(state, cameraX, {}, { false }, {}) }
        rule.waitUntil(TIMEOUT) { exists(hasText("未检测到可用相机")) }
        // The step overlay stays on screen while no camera is available.
        rule.onNodeWithTag("diagnosis_overlay_face").assertExists()
        // Retrying binds again and ends in the same NoHardware state.
        rule.onNodeWithText("重试相机").performClick()
        rule.waitUntil(TIMEOUT) { exists(hasText("未检测到可用相机")) }
        assertEquals(DiagnosisCameraBindingState.NoHardware, cameraX.bindingState.value)
    }

    @Test
    fun twoStepSessionCapturesBothStepsPassesValidationAndReachesReview() {
        grantCamera()
        val vm = sessionViewModel(DiagnosisStep.FACE, DiagnosisStep.TONGUE)
        show(vm)
        // Two captures cover both steps; the second confirm leads to the review screen.
        captureAndConfirm()
        captureAndConfirm()
        awaitThumbnails(2)
        rule.onNodeWithText("生成诊断报告").assertExists()
        val state = vm.state.value
        // The output folder is a date folder and a time folder under a fixed Pictures subfolder,
        // with a trailing slash.
        assertTrue(Regex("Pictures/灵枢云镜/\\d{4}-\\d{2}-\\d{2}/\\d{2}_\\d{2}_\\d{2}/").matches(state.outputDirectory))
        // Photo names start with the one-based step position in two digits and the step's name, so
        // a session's files sort in step order.
        assertTrue(photoFile(state.photoUris[0]!!).name.startsWith("01_face-"))
        assertTrue(photoFile(state.photoUris[1]!!).name.startsWith("02_tongue-"))
    }

    @Test
    fun importedPictureBecomesTheStepsPhoto() {
        grantCamera()
        // writeJpeg gives a decodable 320 by 240 picture.
        val picked = File(rule.activity.cacheDir, "picked.jpg").apply { writeJpeg() }
        val vm = sessionViewModel(DiagnosisStep.TONGUE)
        // The picker registry answers the pick with the file's URI.
        show(vm, pickerReturning(Uri.fromFile(picked)))
        rule.onNodeWithContentDescription("选择图片").performClick()
        // The imported picture passes validation; this one-step session's confirm button has its
        // own label.
        awaitEnabled("完成拍摄")
        rule.onNodeWithText("完成拍摄").performClick()
        awaitThumbnails(1)
        // The stored photo keeps the picked file's bytes unchanged.
        assertArrayEquals(picked.readBytes(), photoFile(vm.state.value.photoUris[0]!!).readBytes())
    }

    @Test
    fun unreadablePictureIsRejectedWithItsMessageAndCannotBeConfirmed() {
        grantCamera()
        // Plain text under a .jpg name cannot be decoded, so validation rejects it.
        val picked = File(rule.activity.cacheDir, "broken.jpg").apply { writeText("not a picture") }
        val vm = sessionViewModel(DiagnosisStep.FACE, DiagnosisStep.TONGUE)
        show(vm, pickerReturning(Uri.fromFile(picked)))
        rule.onNodeWithContentDescription("选择图片").performClick()
        rule.waitUntil(TIMEOUT) { exists(hasText("面部照片无法读取，请重拍")) }
        // The rejection blocks confirming: the next button stays disabled and the state holds
        // Rejected with the face step's message.
        rule.onNodeWithText("下一张").assertIsNotEnabled()
        assertEquals(PhotoValidation.Rejected("面部照片无法读取，请重拍"), vm.state.value.photoValidation)
        // The prompt waits for the engine of the tts setting (Android's when unset), then speaks; replay repeats it.
        rule.waitUntil(TIMEOUT) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Simplified Chinese is marked available and initialisation is reported as successful by
        // hand; only then does the prompt show as spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("面部照片无法读取，请重拍", tts.lastSpokenText)
        // Clearing first makes the replay assertion prove a second utterance.
        tts.clearLastSpokenText()
        rule.onNodeWithTag("diagnosis_preview_replay").performClick()
        assertEquals("面部照片无法读取，请重拍", tts.lastSpokenText)
    }

    @Test
    fun retakeFromReviewReplacesThatStepsPhoto() {
        grantCamera()
        val vm = sessionViewModel(DiagnosisStep.FACE, DiagnosisStep.TONGUE)
        show(vm)
        captureAndConfirm()
        captureAndConfirm()
        awaitThumbnails(2)
        val (oldFace, tongue) = vm.state.value.photoUris
        // Review photo tags are one-based, so photo_1 is the face step.
        rule.onNodeWithTag("diagnosis_review_photo_1").performClick()
        rule.onNodeWithText("重拍").performClick()
        // The retake returns to capture for that step alone; one capture and confirm bring back
        // review with two photos.
        captureAndConfirm()
        awaitThumbnails(2)
        val newFace = vm.state.value.photoUris[0]!!
        assertNotEquals(oldFace, newFace)
        // The replaced face file is deleted from disk, while the tongue URI stays the same.
        assertFalse(photoFile(oldFace!!).exists())
        assertTrue(photoFile(newFace).isFile)
        assertEquals(tongue, vm.state.value.photoUris[1])
    }

    @Test
    fun stepRailAndSwipeMoveBetweenStepsUpToTheFurthestReached() {
        grantCamera()
        val vm = sessionViewModel(DiagnosisStep.FACE, DiagnosisStep.TONGUE, DiagnosisStep.PALATE)
        show(vm)
        // Confirming the first step shows the tongue step's guide.
        captureAndConfirm()
        rule.onNodeWithText("舌面拍摄示意图").assertExists()
        // The rail moves back to an earlier step.
        rule.onNodeWithTag("diagnosis_step_1").performClick()
        rule.onNodeWithText("面部拍摄示意图").assertExists()
        // A left swipe moves forward again, up to the furthest step reached.
        rule.onNodeWithTag("diagnosis_pager").performTouchInput { swipeLeft() }
        rule.onNodeWithText("舌面拍摄示意图").assertExists()
        rule.onNodeWithTag("diagnosis_pager").performTouchInput { swipeLeft() }
        rule.onNodeWithTag("diagnosis_step_3").performClick()
        // The second swipe and the tap on the never-reached third step are both ignored:
        // currentStep stays 1, the zero-based index of the tongue step.
        assertEquals(1, vm.state.value.currentStep)
    }

    @Test
    fun unreadableReviewPhotoSendsTheSessionBackToCaptureWithAnErrorThatATapClears() {
        grantCamera()
        val vm = sessionViewModel(DiagnosisStep.FACE, DiagnosisStep.TONGUE)
        show(vm)
        captureAndConfirm()
        // Overwriting the first photo with text after it passed validation makes only its review
        // thumbnail fail.
        photoFile(vm.state.value.photoUris[0]!!).writeText("damaged")
        captureAndConfirm()
        // The review's load failure goes through onReviewPhotoLoadFailed; the message counts steps
        // from 1, while currentStep, checked next, is 0.
        rule.waitUntil(TIMEOUT) { exists(hasText("第1步照片无法读取，请重拍")) }
        val state = vm.state.value
        assertEquals(DiagnosisDestination.CAPTURE to 0, state.destination to state.currentStep)
        // Tapping the message dismisses it.
        rule.onNodeWithText("第1步照片无法读取，请重拍").performClick()
        rule.onNodeWithText("第1步照片无法读取，请重拍").assertDoesNotExist()
    }

    @Test
    fun recreatedViewModelRestoresTheSessionAndDropsAPhotoWhoseFileIsGone() {
        grantCamera()
        // The handle is kept so its saved entries can be copied later.
        val saved = SavedStateHandle()
        val vm = sessionViewModel(saved)
        // This overload does not start a session, so startNewSession is called here.
        vm.startNewSession(listOf(DiagnosisStep.FACE, DiagnosisStep.TONGUE))
        show(vm)
        captureAndConfirm()
        captureAndConfirm()
        awaitThumbnails(2)
        val (face, tongue) = vm.state.value.photoUris
        // The second photo's file is deleted before restoring, to see it dropped.
        photoFile(tongue!!).delete()
        // A new process starts from what the handle saved, with no object of the old one.
        val restored = sessionViewModel(SavedStateHandle(saved.keys().associateWith { saved.get<Any?>(it) }))
        // Restoring runs in the background; idling the main looper inside the wait lets its result
        // land, after which isRestoring is false.
        rule.waitUntil(TIMEOUT) { ShadowLooper.idleMainLooper(); !restored.state.value.isRestoring }
        val state = restored.state.value
        assertEquals(listOf(face, null), state.photoUris)
        assertEquals(1, state.currentStep)
        // The missing photo becomes null, and the session resumes on capture at that step, index
        // 1.
        assertEquals(DiagnosisDestination.CAPTURE, state.destination)
        // The restored session keeps the original output folder.
        assertEquals(vm.state.value.outputDirectory, state.outputDirectory)
    }

    @Test
    fun picturesFolderPickerOpensAgainAfterASubfolderIsPicked() {
        val launches = mutableListOf<Int>()
        // This registry only records request codes and never answers, so the test delivers the
        // result itself.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    launches += requestCode
                }
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { PicturesDirectoryScreen({}, {}) }
        }
        // Composing the screen launches the folder picker once.
        rule.waitUntil(TIMEOUT) { launches.size == 1 }
        rule.waitForIdle()
        // The system picker answers with a subfolder of Pictures.
        val subfolder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FScreenshots")
        // The result, a tree URI for the Screenshots folder inside Pictures, is delivered on the
        // main thread; the screen answers by launching the picker again, making two launches.
        rule.runOnUiThread { picker.activityResultRegistry.dispatchResult(launches[0], Activity.RESULT_OK, Intent().setData(subfolder)) }
        rule.waitForIdle()
        assertEquals(2, launches.size)
    }

    // As MedicalApp builds it: the factory with the cache photo store and the picture service.
    private fun sessionViewModel(vararg steps: DiagnosisStep): DiagnosisSessionViewModel {
        val activity = rule.activity
        val factory = DiagnosisSessionViewModel.Factory(
            CacheDiagnosisPhotoStore(activity.cacheDir, activity.contentResolver),
            Clock.systemDefaultZone(),
            activity.cacheDir,
            PictureAvailabilityService(activity.contentResolver),
        )
        // The provider is keyed on the activity, so within one test this returns the same instance
        // each time, and startNewSession resets it to the given steps.
        return ViewModelProvider(activity, factory)[DiagnosisSessionViewModel::class.java].also { it.startNewSession(steps.toList()) }
    }

    /**
     * Built directly rather than through the provider, so a second instance with another
     * SavedStateHandle can live beside the first.
     */
    private fun sessionViewModel(handle: SavedStateHandle) = rule.activity.let {
        DiagnosisSessionViewModel(
            handle,
            CacheDiagnosisPhotoStore(it.cacheDir, it.contentResolver),
            Clock.systemDefaultZone(),
            it.cacheDir,
            pictureValidator = PictureAvailabilityService(it.contentResolver),
        )
    }

    // The capture and review destinations as MedicalApp switches between them.
    private fun show(vm: DiagnosisSessionViewModel, picker: ActivityResultRegistryOwner = rule.activity) = rule.setContent {
        // Providing the registry owner lets a test answer the pickers and the permission request;
        // collectAsState recomposes on each state change, so the screen follows destination.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
            val state by vm.state.collectAsState()
            if (state.destination == DiagnosisDestination.CAPTURE) {
                DiagnosisCameraScreen(
                    state = state,
                    controller = camera,
                    onAction = vm::onAction,
                    onCapture = { vm.captureCurrentStep(camera) },
                    onSwitchLens = { vm.switchLens(camera) },
                    onSelectPhoto = vm::importCurrentStep,
                )
            } else {
                DiagnosisReviewScreen(
                    state = state,
                    onPhotoClick = vm::onAction,
                    onPhotoUnavailable = vm::onReviewPhotoLoadFailed,
                    onBackClick = {},
                    onComplete = {},
                )
            }
        }
    }

    /**
     * Waits for an enabled shutter before clicking, then for validation to enable the next button,
     * so each call leaves one more confirmed photo.
     */
    private fun captureAndConfirm() {
        rule.waitUntil(TIMEOUT) { exists(hasTestTag("diagnosis_shutter") and isEnabled()) }
        rule.onNodeWithTag("diagnosis_shutter").performClick()
        awaitEnabled("下一张")
        rule.onNodeWithText("下一张").performClick()
        rule.waitForIdle()
    }

    /**
     * hasText matches the whole label here, and the node must also be enabled.
     */
    private fun awaitEnabled(label: String) = rule.waitUntil(TIMEOUT) { exists(hasText(label) and isEnabled()) }

    // Every photo of the review has its thumbnail decoded: none is still loading or unreadable.
    private fun awaitThumbnails(count: Int) = rule.waitUntil(TIMEOUT) {
        (1..count).all { exists(hasTestTag("diagnosis_review_photo_$it")) } &&
            (1..count).none { exists(hasTestTag("diagnosis_review_photo_loading_$it")) || exists(hasTestTag("diagnosis_review_photo_error_$it")) }
    }

    // Results that background work posts to the main looper are let in before each look.
    private fun exists(matcher: SemanticsMatcher): Boolean {
        ShadowLooper.idleMainLooper()
        // useUnmergedTree finds tags and texts inside merged nodes, such as a button's label.
        return rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Stands in for the system activity that a launcher starts: it answers every launch at once.
    private fun resultOwner(answer: (Any?) -> Intent) = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The result is dispatched inside onLaunch, before launch returns, so the screen
                // sees it at once.
                dispatchResult(requestCode, Activity.RESULT_OK, answer(input))
            }
        }
    }

    /**
     * The answer carries the picked URI as the intent's data.
     */
    private fun pickerReturning(picked: Uri) = resultOwner { Intent().setData(picked) }

    /**
     * Photo URIs from the cache store are file URIs, so a File is built from them.
     */
    private fun photoFile(uri: String) = File(URI(uri))

    private fun File.writeJpeg() = outputStream().use {
        // A solid colour fill saved as JPEG at quality 90.
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF8D5B23.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    private companion object {
        /**
         * Ten seconds, in milliseconds, for every waitUntil in this class.
         */
        const val TIMEOUT = 10_000L
    }
}
