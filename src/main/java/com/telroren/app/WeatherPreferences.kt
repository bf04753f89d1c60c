/*
 * Maps the "weather" DataStore preferences to WeatherSettings and back. settings rebuilds the
 * value whenever the stored preferences change, and save rejects bad server addresses before
 * writing every field in one edit.
 */
package com.telroren.app

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import java.net.URI

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WeatherPreferences(private val context: Context) {
    /**
     * Absent keys take fallbacks: channel "stable", with auto and wifi-only updates on, so an
     * empty store still yields complete settings.
     */
    val settings: Flow<WeatherSettings> = context.store.data.map {
        WeatherSettings(
            endpoint(it[stringPreferencesKey("server")]),
            endpoint(it[stringPreferencesKey("updateServer")]),
            it[stringPreferencesKey("channel")] ?: "stable",
            it[booleanPreferencesKey("auto")] ?: true,
            it[booleanPreferencesKey("wifi")] ?: true,
            WeatherUnits(
                it[booleanPreferencesKey("fahrenheit")] ?: false,
                it[booleanPreferencesKey("metersPerSecond")] ?: false,
                it[booleanPreferencesKey("twelveHour")] ?: false,
            ),
        )
    }

    suspend fun save(s: WeatherSettings) {
        // This throws IllegalArgumentException before the edit starts, so a rejected address
        // leaves every stored key unchanged.
        require(validEndpoint(s.server) && validEndpoint(s.updateServer))
        context.store.edit {
            it[stringPreferencesKey("server")] = s.server
            it[stringPreferencesKey("updateServer")] = s.updateServer
            it[stringPreferencesKey("channel")] = s.updateChannel
            it[booleanPreferencesKey("auto")] = s.autoUpdates
            it[booleanPreferencesKey("wifi")] = s.wifiOnlyUpdates
            it[booleanPreferencesKey("fahrenheit")] = s.units.fahrenheit
            it[booleanPreferencesKey("metersPerSecond")] = s.units.metersPerSecond
            it[booleanPreferencesKey("twelveHour")] = s.units.twelveHour
        }
    }

    companion object {
        // Unset or old server addresses fall back to the default server
        internal fun endpoint(value: String?): String = value?.trim()?.trimEnd('/')
            .let { if (it == null || it == "http://203.0.113.10:4100" || it == "https://203.0.113.10:4100") "https://203.0.113.10:4441/" else value!! }

        // Plain HTTP is accepted only for the listed hosts
        fun validEndpoint(value: String) = runCatching {
            // A malformed string makes URI throw, which runCatching turns into false.
            val uri = URI(value)
            uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null &&
                (uri.scheme == "https" || (uri.scheme == "http" && uri.host in setOf("localhost", "127.0.0.1", "[::1]", "10.0.2.2")))
        }.getOrDefault(false)
    }
}
