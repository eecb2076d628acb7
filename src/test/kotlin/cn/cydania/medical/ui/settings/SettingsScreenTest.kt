/*
 * Tests the choices SettingsScreen saves, read back through DevicePreferences, which uses the same
 * deviceSettingsStore DataStore the tests write to. Each test composes the screen and acts on
 * tagged cards and options. It then polls a preference flow or the visible text until the expected
 * value appears. The tests cover syncing from the server, a failing sync, camera and zoom, voice
 * engine and speech recognition, printer discovery, and the device info section. Robolectric
 * shadows supply a front camera, a recognition service and an Android ID, and a hand-made
 * LanPrinterScanner records whether a scan is running.
 */
package cn.cydania.medical.ui.settings

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.Settings
import android.speech.RecognitionService
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import cn.cydania.medical.data.DevicePreferences
import cn.cydania.medical.data.deviceSettingsStore
import cn.cydania.medical.ui.diagnosis.LanPrinter
import cn.cydania.medical.ui.diagnosis.LanPrinterScanner
import cn.cydania.medical.ui.diagnosis.PrinterDiscoveryState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

// The sync talks to the medical API stand-in in stubs/ (stubs/data/app/demo/settings.json).
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built on the application context, so it sees every write the screen makes.
     */
    private val preferences = DevicePreferences(context)

    /**
     * Reads the flow's current first value in runBlocking on each poll, for up to 10 seconds,
     * because DataStore writes land asynchronously.
     */
    private fun <T> waitForValue(flow: Flow<T>, expected: T) =
        rule.waitUntil(10_000) { runBlocking { flow.first() } == expected }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun syncSavesTheServersSettings() {
        // Every setting first gets a value different from the server's, so the assertions show
        // that sync overwrote each one.
        runBlocking {
            context.deviceSettingsStore.edit {
                it[DevicePreferences.CAMERA] = "9"; it[DevicePreferences.TTS] = "x"; it[DevicePreferences.SPEECH] = "x"
                it[DevicePreferences.CAMERA_ZOOM] = 3f; it[DevicePreferences.REPORT] = false
                it[DevicePreferences.PICTURE] = false; it[DevicePreferences.PRESCRIPTION] = false
            }
        }
        rule.setContent { SettingsScreen(onHomeClick = {}) }
        // The reset button runs the sync, and its success text is awaited before the preferences
        // are read.
        rule.onNodeWithTag("settings_reset").performClick()
        waitForText("云端配置已同步")
        runBlocking {
            assertEquals(listOf("0", "cosyvoice", "qwen"), listOf(preferences.camera.first(), preferences.tts.first(), preferences.speech.first()))
            // The zoom written before the sync was 3, so reading 1.5 proves it came from the
            // server.
            assertEquals(1.5f, preferences.cameraZoom.first())
            assertEquals(listOf(true, true, true), listOf(preferences.report.first(), preferences.picture.first(), preferences.prescription.first()))
        }
    }

    @Test
    fun failedSyncAsksToRetry() {
        // syncRemoteSettings is injected to throw, so an exception of any kind must lead to the
        // retry message.
        rule.setContent { SettingsScreen(onHomeClick = {}, syncRemoteSettings = { error("offline") }) }
        rule.onNodeWithTag("settings_reset").performClick()
        waitForText("同步失败，请重试")
    }

    @Test
    fun cameraChoiceAndZoomAreSaved() {
        val cameras = context.getSystemService(CameraManager::class.java)!!
        // Adds a front-facing camera with id 1, and the option label below includes that id.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(cameras).addCamera("1", front)
        rule.setContent { SettingsScreen(onHomeClick = {}) }
        rule.onNodeWithTag("settings_camera_card").performClick()
        rule.onNodeWithText("前置摄像头（1）").performClick()
        waitForValue(preferences.camera, "1")
        // SetProgress moves the slider straight to 2, which must be saved as a cameraZoom of 2f.
        rule.onNodeWithTag("settings_camera_zoom_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        waitForValue(preferences.cameraZoom, 2f)
    }

    @Test
    fun voiceEngineAndRecognitionServiceAreSaved() {
        // Registers a service that answers RecognitionService's interface. The screen lists it,
        // but its option must be disabled.
        val muted = ComponentName("org.example.asr", "org.example.asr.Service")
        shadowOf(context.packageManager).addServiceIfNotPresent(muted)
        shadowOf(context.packageManager).addIntentFilterForService(muted, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        rule.setContent { SettingsScreen(onHomeClick = {}) }
        rule.onNodeWithTag("settings_tts_card").performClick()
        rule.onNodeWithTag("settings_tts_option_cosyvoice").performClick()
        waitForValue(preferences.tts, "cosyvoice")
        // Choosing CosyVoice starts a preview shown by this text, and the preview is closed before
        // the speech card is opened.
        waitForText("正在试听：您好，这是一段语音引擎试听。")
        rule.onNodeWithText("关闭").performClick()

        rule.onNodeWithTag("settings_speech_card").performClick()
        // The option tag uses the component's flattened name, package and class joined by a slash.
        rule.onNodeWithTag("settings_speech_option_${muted.flattenToString()}").assertIsNotEnabled()
        rule.onNodeWithTag("settings_speech_option_qwen").performClick()
        waitForValue(preferences.speech, "qwen")
    }

    @Test
    fun printerScanRunsWhileOpenAndTheChoiceIsSaved() {
        var scanning = false
        val scanner = object : LanPrinterScanner {
            // The state already holds one printer and isScanning is true, so the option is present
            // as soon as the dialog opens.
            override val state = MutableStateFlow(PrinterDiscoveryState(listOf(LanPrinter("ipp-1", "前台打印机", "_ipp._tcp")), isScanning = true))
            override fun start() { scanning = true }
            override fun stop() { scanning = false }
        }
        var open by mutableStateOf(true)
        rule.setContent { if (open) SettingsScreen(onHomeClick = {}, printerScanner = scanner) }
        // The scan starts when the screen is composed, before the printer card is opened.
        assertEquals(true, scanning)
        rule.onNodeWithTag("settings_printer_card").performClick()
        rule.onNodeWithTag("diagnosis_printer_option_ipp-1").performClick()
        waitForValue(preferences.print, "ipp-1")
        // The subtitle is read from the unmerged tree, where it is a node of its own. It must show
        // the chosen printer's name, not its id.
        rule.onNodeWithTag("settings_printer_subtitle", useUnmergedTree = true).assertTextEquals("前台打印机")
        // Taking the screen out of composition must call stop on the scanner.
        open = false
        rule.waitForIdle()
        assertEquals(false, scanning)
    }

    @Test
    fun deviceInfoShowsAndCopiesTheAndroidId() {
        // Sets the Android ID that the device info section reads.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        rule.setContent { SettingsScreen(onHomeClick = {}) }
        // performScrollTo fails when no node matches, so these lines also assert that the build
        // line and the validity text are shown.
        rule.onNodeWithText("release · 1.0 · 1 · demo").performScrollTo()
        rule.onNodeWithText("无限期").performScrollTo()
        // The copy button is scrolled into view before the click, and the clipboard must then hold
        // exactly the Android ID.
        rule.onNodeWithTag("settings_device_id_copy").performScrollTo().performClick()
        assertEquals("a1b2c3", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }
}
