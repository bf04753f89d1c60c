package com.telroren.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

@Composable
fun RadarScreen(state: WeatherState, settings: WeatherSettings, model: WeatherViewModel, highlighted: JSONObject?) {
    TODO()
}

@Composable
fun RadarTimeline(
    frames: List<Long>,
    selected: Int,
    zone: String,
    playing: Boolean,
    onPlayToggle: () -> Unit,
    onFrameSelect: (Int) -> Unit,
    onPause: () -> Unit,
    displayTimeMs: Long?,
    speedMultiplier: Int,
    onSpeedChange: () -> Unit,
) {
    TODO()
}

internal fun loadStyle(
    mapErrorState: MutableState<Boolean>,
    tileErrorState: MutableState<Boolean>,
    stagedState: MutableState<RadarFrame?>,
    displayedState: MutableState<RadarFrame?>,
    stageReadyState: MutableState<Boolean>,
    styleState: MutableState<Style?>,
    mapState: MutableState<MapLibreMap?>,
    map: MapLibreMap,
) {
    TODO()
}

val coverageChipLabel: @Composable () -> Unit = { TODO() }
val warningChipLabel: @Composable () -> Unit = { TODO() }
