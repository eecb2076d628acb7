/*
 * Keeps per-device settings in one Preferences DataStore and exposes each setting as a Flow that
 * is read from the same store.data stream. The suspend setters each change one key in their own
 * edit transaction, and the string setters remove the key on null so readers see the unset value
 * again. The save* wrappers launch those setters on a background scope and return at once, so a
 * caller that must know the value is committed should call the suspend setter instead. The
 * remote-settings marker counts only when it is paired with the current schema version.
 */
package cn.cydania.medical.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cn.cydania.medical.device.RemoteAppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * A top-level delegate, so every DevicePreferences in the process shares one DataStore for the
 * device_settings file; DataStore does not allow two active instances on the same file.
 */
internal val Context.deviceSettingsStore: DataStore<Preferences> by preferencesDataStore("device_settings")

/**
 * Raising this number makes settings saved under the older number read as not current, because
 * remoteSettingsAreCurrent compares for equality.
 */
const val REMOTE_SETTINGS_SCHEMA_VERSION = 2

/**
 * For example, initialized true with schema 2 gives true, but initialized true with schema 1, or
 * with no stored schema (null), gives false.
 */
fun remoteSettingsAreCurrent(initialized: Boolean, schemaVersion: Int?): Boolean =
    initialized && schemaVersion == REMOTE_SETTINGS_SCHEMA_VERSION

class DevicePreferences(context: Context) {
    /**
     * Uses the application context so the store does not hold on to an Activity or other
     * short-lived context.
     */
    private val store = context.applicationContext.deviceSettingsStore
    /**
     * SupervisorJob keeps one failed background write from cancelling the other writes launched
     * here.
     */
    private val writeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val camera: Flow<String?> = CameraIdFlow(store.data)
    /**
     * The zoom reads as 1 while unset, clamped to 1..3; report, picture and prescription read as
     * true while unset.
     */
    val cameraZoom: Flow<Float> = CameraZoomFlow(store.data)
    val report: Flow<Boolean> = DevicePreferencesReportFlow(store.data)
    val picture: Flow<Boolean> = DevicePreferencesPictureFlow(store.data)
    val prescription: Flow<Boolean> = DevicePreferencesPrescriptionFlow(store.data)
    /**
     * False until saveRemoteSettings has run once with the current schema version.
     */
    val remoteSettingsInitialized: Flow<Boolean> = RemoteSettingsFlow(store.data)
    val print: Flow<String?> = PrintFlow(store.data)
    val tts: Flow<String?> = TtsFlow(store.data)
    /**
     * SpeechFlowCollector is given this flow's own collector, so it can emit downstream while
     * handling each store snapshot.
     */
    val speech: Flow<String?> = flow { store.data.collect(SpeechFlowCollector(this)) }

    /**
     * Passing null removes the key instead of storing an empty value, so the camera flow falls
     * back to its unset reading.
     */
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
        store.edit { prefs -> setCameraZoomEdit(prefs, zoomRatio) }
    }

    /**
     * first() returns one snapshot and suspends only until the store has been read once; it does
     * not keep watching for changes.
     */
    suspend fun isRemoteSettingsInitialized(): Boolean = remoteSettingsInitialized.first()

    internal suspend fun saveRemoteSettings(settings: RemoteAppSettings) {
        // One edit block commits the settings and the initialized marker together, so a reader
        // never sees the marker set without the settings it stands for.
        store.edit { prefs -> saveRemoteSettingsEdit(prefs, settings) }
    }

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

    /**
     * This wrapper takes a non-null id, so it cannot clear the camera; clearing needs
     * setCamera(null). savePrint works the same way, while saveTts and saveSpeech accept null.
     */
    fun saveCamera(id: String) {
        writeScope.launch { setCamera(id) }
    }

    fun saveCameraZoom(zoomRatio: Float) {
        writeScope.launch { setCameraZoom(zoomRatio) }
    }

    fun savePrint(id: String) {
        writeScope.launch { setPrint(id) }
    }

    fun saveTts(enginePackage: String?) {
        writeScope.launch { setTts(enginePackage) }
    }

    fun saveSpeech(serviceComponent: String?) {
        writeScope.launch { setSpeech(serviceComponent) }
    }

    /**
     * The string names are the keys written to disk, so renaming one makes any value already
     * stored under it unreadable.
     */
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
        internal const val MIN_CAMERA_ZOOM = 1f
        internal const val DEFAULT_CAMERA_ZOOM = 1f
        internal const val MAX_CAMERA_ZOOM = 3f
    }
}
