package cn.cydania.medical.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.cydania.medical.device.RemoteAppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class DevicePreferences(context: Context) {
    /**
     * The application context is used so the store does not keep the caller's Activity alive.
     */
    private val store = context.applicationContext.deviceSettingsStore
    /**
     * SupervisorJob keeps one failed write from cancelling the scope and the writes launched after
     * it. The save functions return before their write lands, so an immediate read may still see
     * the old value.
     */
    private val writeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each of these flows emits null while its key has never been written or has been removed.
     */
    val camera: Flow<String?> = store.data.map { it[CAMERA] }
    val cameraZoom: Flow<Float?> = store.data.map { it[CAMERA_ZOOM] }
    val report: Flow<Boolean?> = store.data.map { it[REPORT] }
    val picture: Flow<Boolean?> = store.data.map { it[PICTURE] }
    val prescription: Flow<Boolean?> = store.data.map { it[PRESCRIPTION] }
    /**
     * An absent key reads as false, so this stays false until saveRemoteSettings has run once.
     */
    val remoteSettingsInitialized: Flow<Boolean> = store.data.map { it[REMOTE_SETTINGS_INITIALIZED] ?: false }
    val print: Flow<String?> = store.data.map { it[PRINT] }
    val tts: Flow<String?> = store.data.map { it[TTS] }
    val speech: Flow<String?> = store.data.map { it[SPEECH] }

    // A null value clears the stored entry.
    suspend fun setCamera(id: String?) {
        store.edit { prefs ->
            if (id == null) {
                prefs.remove(CAMERA)
            } else {
                prefs[CAMERA] = id
            }
        }
    }

    suspend fun setCameraZoom(zoomRatio: Float) {
        store.edit { prefs ->
            prefs[CAMERA_ZOOM] = zoomRatio
        }
    }

    suspend fun isRemoteSettingsInitialized(): Boolean = remoteSettingsInitialized.first()

    internal suspend fun saveRemoteSettings(settings: RemoteAppSettings) {
        // One edit block commits the three flags and the initialized marker together, so a reader
        // never sees the marker set without the settings it stands for.
        store.edit { prefs ->
            prefs[REPORT] = settings.report
            prefs[PICTURE] = settings.picture
            prefs[PRESCRIPTION] = settings.prescription
            prefs[REMOTE_SETTINGS_INITIALIZED] = true
        }
    }

    /**
     * A null value clears the stored entry.
     */
    suspend fun setPrint(id: String?) {
        store.edit { prefs ->
            if (id == null) {
                prefs.remove(PRINT)
            } else {
                prefs[PRINT] = id
            }
        }
    }

    suspend fun setTts(enginePackage: String?) {
        store.edit { prefs ->
            if (enginePackage == null) {
                prefs.remove(TTS)
            } else {
                prefs[TTS] = enginePackage
            }
        }
    }

    suspend fun setSpeech(serviceComponent: String?) {
        store.edit { prefs ->
            if (serviceComponent == null) {
                prefs.remove(SPEECH)
            } else {
                prefs[SPEECH] = serviceComponent
            }
        }
    }

    fun saveCamera(id: String) {
        writeScope.launch { setCamera(id) }
    }

    fun saveCameraZoom(zoomRatio: Float) {
        writeScope.launch { setCameraZoom(zoomRatio) }
    }

    fun savePrint(id: String) {
        writeScope.launch { setPrint(id) }
    }

    /**
     * Unlike saveCamera and savePrint, this accepts null, which clears the stored engine.
     */
    fun saveTts(enginePackage: String?) {
        writeScope.launch { setTts(enginePackage) }
    }

    fun saveSpeech(serviceComponent: String?) {
        writeScope.launch { setSpeech(serviceComponent) }
    }

    companion object {
        val CAMERA = stringPreferencesKey("camera")
        val CAMERA_ZOOM = floatPreferencesKey("camera_zoom")
        val REPORT = booleanPreferencesKey("report")
        val PICTURE = booleanPreferencesKey("picture")
        val PRESCRIPTION = booleanPreferencesKey("prescription")
        val REMOTE_SETTINGS_INITIALIZED = booleanPreferencesKey("remote_settings_initialized")
        val REMOTE_SETTINGS_SCHEMA = intPreferencesKey("remote_settings_schema")

        val PRINT = stringPreferencesKey("print")
        val TTS = stringPreferencesKey("tts")
        val SPEECH = stringPreferencesKey("speech")
        private const val MIN_CAMERA_ZOOM = 1f
        private const val DEFAULT_CAMERA_ZOOM = 1f
        private const val MAX_CAMERA_ZOOM = 3f
    }
}
