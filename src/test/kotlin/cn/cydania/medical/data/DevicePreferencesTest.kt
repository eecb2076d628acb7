/*
 * Checks DevicePreferences defaults and the saving of settings parsed by parseRemoteAppSettings,
 * that parser's merchant check, and how CacheDiagnosisPhotoStore reports, replaces and refuses
 * photos. The first test clears the process-wide DataStore before reading defaults; the photo test
 * works in a TemporaryFolder.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import cn.cydania.medical.device.parseRemoteAppSettings
import cn.cydania.medical.ui.diagnosis.DiagnosisStep
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicePreferencesTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun remoteSettingsAreParsedAndSaved() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The store outlives one test in this process: start from an empty one.
        context.deviceSettingsStore.edit { it.clear() }
        val prefs = DevicePreferences(context)
        // Before any save, report reads true and cameraZoom reads 1.
        assertEquals(true, prefs.report.first())
        assertEquals(1f, prefs.cameraZoom.first())
        // The JSON mixes types: camera is a number, zoom and report are strings, picture and
        // prescription are booleans; the assertions below expect camera back as "2", zoom "5" as 3
        // and report "false" as false.
        val settings = parseRemoteAppSettings(
            """{"merchant":"demo","camera":2,"tts":"cosyvoice","stt":"default","zoom":"5","report":"false","picture":true,"prescription":false}""",
            "demo",
        )
        prefs.saveRemoteSettings(settings)
        assertEquals("2", prefs.camera.first())
        assertEquals("cosyvoice", prefs.tts.first())
        // An stt of "default" is expected to leave speech unset (null) rather than store the word.
        assertNull(prefs.speech.first())
        assertEquals(3f, prefs.cameraZoom.first())
        assertEquals(false, prefs.report.first())
        assertEquals(true, prefs.picture.first())
        assertEquals(false, prefs.prescription.first())
        // A save is expected to mark the remote settings as initialised.
        assertTrue(prefs.isRemoteSettingsInitialized())
    }

    @Test
    fun settingsOfAnotherMerchantAreRejected() {
        // The reply names another merchant than the one passed in, so parsing throws and only its
        // message is compared.
        val error = runCatching {
            parseRemoteAppSettings("""{"merchant":"acme","camera":"0","tts":"a","stt":"b","report":true,"picture":true}""", "demo")
        }.exceptionOrNull()
        assertEquals("服务器返回的商户标识不匹配", error?.message)
    }

    @Test
    fun cachedPhotoIsPresentThenAbsentAfterDelete() = runBlocking {
        // The second argument is a lambda that always returns null; the photos here live in the
        // temp folder.
        val store = CacheDiagnosisPhotoStore(temp.newFolder("cache")) { null }
        val jpeg = temp.newFile("shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val first = store.replacePhoto("Pictures/灵枢云镜/2026-12-16/08_00_00", DiagnosisStep.FACE, jpeg, null).getOrThrow()
        assertEquals(DiagnosisPhotoExistence.Present, store.existence(first))
        // Passing the first URI as the previous photo removes the first file, so it reads Absent;
        // the directory here is written without the Pictures prefix of the first call.
        val second = store.replacePhoto("2026-12-16/08_00_00", DiagnosisStep.FACE, jpeg, first).getOrThrow()
        assertEquals(DiagnosisPhotoExistence.Absent, store.existence(first))
        // Deleting the file behind the URI by hand also makes existence report Absent, so
        // existence follows the file itself.
        assertTrue(File(java.net.URI(second)).delete())
        assertEquals(DiagnosisPhotoExistence.Absent, store.existence(second))
        // A directory that climbs with ".." gives a failed Result.
        assertTrue(store.replacePhoto("../escape", DiagnosisStep.FACE, jpeg, null).isFailure)
    }
}
