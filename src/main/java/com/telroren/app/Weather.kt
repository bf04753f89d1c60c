package com.telroren.app

import android.content.Context

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import org.json.JSONObject

val LocalWeatherUnits: ProvidableCompositionLocal<WeatherUnits> = staticCompositionLocalOf { WeatherUnits() }

internal val Context.store: DataStore<Preferences> by preferencesDataStore("weather")

// Missing or non-numeric values come back from optDouble as NaN; those and infinities map to null
fun JSONObject.number(key: String): Double? = optDouble(key).takeIf { it.isFinite() }
