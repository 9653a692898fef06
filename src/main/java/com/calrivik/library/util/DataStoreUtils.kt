package com.calrivik.library.util

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore("settings")

/** The app's settings, kept in DataStore preferences. */
class DataStoreUtils(context: Context) {
    private val store = context.applicationContext.dataStore

    fun <T> get(key: Preferences.Key<T>): Flow<T?> = store.data.map { it[key] }

    suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        store.edit { it[key] = value }
    }

    suspend fun setBoolean(key: String, value: Boolean) = set(booleanPreferencesKey(key), value)

    suspend fun setLong(key: String, value: Long) = set(longPreferencesKey(key), value)
}
