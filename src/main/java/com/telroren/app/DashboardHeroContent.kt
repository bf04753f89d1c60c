/*
 * Renders the current-conditions hero from weather state and a JSON payload, building the updated
 * label from the fetch timestamp and handing the view model's refresh as the refresh action.
 */
package com.telroren.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class DashboardHeroContent(
    private val state: WeatherState,
    private val current: JSONObject?,
    private val stale: Boolean,
    private val data: JSONObject,
    private val zone: String?,
    private val units: WeatherUnits,
    private val nextChange: String?,
    private val model: WeatherViewModel
) {
    @Composable
    operator fun invoke() {
        // Both current and zone are force-unwrapped here, so the caller must pass them non-null or
        // this throws.
        CurrentConditions(
            place = state.place.name,
            current = current!!,
            updated = "${if (stale) w("Veraltet · ", "Stale · ") else ""}${w("Stand ", "Updated ")}${time(data.getLong("fetchedAt") /
                1000, zone!!, twelveHour = units.twelveHour)} · Open-Meteo",
            stale = stale,
            nextChange = nextChange,
            refreshing = state.loading,
            onRefresh = remember(model) {
                // Remembered per model, so recompositions reuse the same function reference until
                // the model changes.
                model::refresh
            }
        )
    }
}
