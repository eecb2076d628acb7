package cn.cydania.medical.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.deviceSettingsStore: DataStore<Preferences> by preferencesDataStore("device_settings")

const val REMOTE_SETTINGS_SCHEMA_VERSION = 2

/**
 * True only when initialized and the stored version is exactly 2; a null or older version counts
 * as stale.
 */
fun remoteSettingsAreCurrent(initialized: Boolean, schemaVersion: Int?): Boolean =
    initialized && schemaVersion == REMOTE_SETTINGS_SCHEMA_VERSION
