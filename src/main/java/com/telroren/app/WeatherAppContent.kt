/*
 * Draws the main body inside the scaffold padding and picks a screen from the shared tab index.
 * Index 0 shows the dashboard, 1 the radar, 2 the alerts, and any other value the settings.
 * Weather, settings and update states are read on each composition. Tab and highlighted warning
 * are mutable state written back from the alerts and settings callbacks to switch screens.
 */
package com.telroren.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.telroren.app.updates.UpdateState
import com.telroren.app.updates.UpdateViewModel

import org.json.JSONObject

internal class WeatherAppContent(
    private val model: WeatherViewModel,
    private val tab: MutableIntState,
    private val updater: UpdateViewModel,
    private val weatherState: State<WeatherState>,
    private val settings: State<WeatherSettings>,
    private val highlightedWarning: MutableState<JSONObject?>,
    private val updateState: State<UpdateState>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Any index other than 0, 1 or 2, negative included, falls through to settings.
            when (tab.intValue) {
                0 -> Dashboard(weatherState.value, model)

                1 -> RadarScreen(
                    weatherState.value,
                    settings.value,
                    model,
                    highlightedWarning.value
                )

                2 -> {
                    // The tapped warning is stored before switching to tab 1, so RadarScreen
                    // receives it as its highlighted warning.
                    Alerts(weatherState.value) { warning ->
                        highlightedWarning.value = warning
                        tab.intValue = 1
                    }
                }

                else -> {
                    // The settings callback sends the user back to the dashboard.
                    SettingsScreen(settings.value, model, updateState.value, updater) {
                        tab.intValue = 0
                    }
                }
            }
        }
    }
}
