/*
 * Shows weather radar on a MapLibre map: each frame of the radar reply becomes a raster layer, and
 * an optional coverage layer and a warning-area fill sit over a dark base style. A chosen frame is
 * first added hidden as the staged frame. Once stageReady turns true, it is made visible and the
 * previously displayed frame's layer and source are removed. Playback moves chosenTime one frame
 * at a time, and only after the current frame is displayed. loadStyle installs the style and
 * clears the staging state, and every effect keyed on the style then rebuilds its layers on the
 * new style.
 */
package com.telroren.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

// Base map of the OpenStreetMap · OpenFreeMap credit in Settings.
private const val MapStyle = "https://tiles.openfreemap.org/styles/dark"

// The tile-error listener in RadarMapPanel knows the coverage source by this id.
private const val CoverageSource = "weather-coverage"
/**
 * Id of the warning-area GeoJSON source. Its fill layer uses this id plus "-layer", the same way
 * the coverage layer is named from CoverageSource.
 */
private const val WarningSource = "weather-warnings"

/**
 * Holds the map, style and frame state for the radar tab and passes it to RadarMapPanel and
 * RadarControls. A non-null highlighted narrows the warning fill to that one warning and moves the
 * camera onto it.
 */
@Composable
fun RadarScreen(state: WeatherState, settings: WeatherSettings, model: WeatherViewModel, highlighted: JSONObject?) {
    // Runs on first composition and again whenever the server setting changes, so the frame list
    // comes from the current server.
    LaunchedEffect(settings.server) { model.radar() }
    val viewState = remember { mutableStateOf<MapView?>(null) }
    // styleState is set by loadStyle's callback, and every map effect below returns early while
    // the style or map it needs is still null.
    val mapState = remember { mutableStateOf<MapLibreMap?>(null) }
    val styleState = remember { mutableStateOf<Style?>(null) }
    val mapError = remember { mutableStateOf(false) }
    // staged is the frame last added to the style; displayed is the visible one. They are equal
    // when the chosen frame is already on screen.
    val staged = remember { mutableStateOf<RadarFrame?>(null) }
    val displayed = remember { mutableStateOf<RadarFrame?>(null) }
    val tileError = remember { mutableStateOf(false) }
    // The staging effect resets this to false for every new frame, and the swap effect acts only
    // when it is true.
    val stageReady = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val coverage = remember { mutableStateOf(false) }
    val coverageError = remember { mutableStateOf(false) }
    val warningOverlay = remember { mutableStateOf(true) }
    // null means "follow the newest frame"; playback sets it to the next frame's time.
    val chosenTime = remember { mutableStateOf<Long?>(null) }
    // Playback speed multiplier; each step waits 800 ms divided by this value.
    val speed = remember { mutableIntStateOf(1) }

    // Frame time to its tile URL template, oldest first.
    val tiles = remember(state.radar) {
        // A reply without "frames" gives no frames. associate keeps the last URL when two frames
        // share a time, at the position of the first.
        val list = state.radar?.optJSONArray("frames") ?: JSONArray()
        (0 until list.length()).map { list.getJSONObject(it) }.associate { it.getLong("time") to it.getString("tiles") }
    }
    val frames = tiles.keys.toList()
    // No choice, or a choice the newest reply no longer lists, shows the newest frame.
    val selected = frames.indexOf(chosenTime.value).takeIf { it >= 0 } ?: frames.lastIndex
    // With no frames, selected is -1, so frame is null and both staging and playback stop. For
    // example, frames [t1, t2, t3] with chosenTime null give selected 2 and a frame for t3, whose
    // second argument is "radar-" plus t3.
    val frame = frames.getOrNull(selected)?.let { RadarFrame(it, "radar-$it") }
    // The forecast's timezone, or "UTC" when the forecast has no timezone key, or the device zone
    // when no forecast has loaded yet.
    val zone = state.data?.optJSONObject("forecast")?.optString("timezone", "UTC") ?: ZoneId.systemDefault().id
    val feed = state.data?.optJSONObject("warnings")
    // An empty object makes the region lookups in warningPolygons find nothing, so they need no
    // null handling.
    val regions = feed?.optJSONObject("regions") ?: JSONObject()
    // This is recomputed only when the feed or the highlight changes, so "current" warnings are
    // judged at that moment and not on every recomposition. Every polygon of every chosen warning
    // goes into one flat list.
    val areas = remember(feed, highlighted) {
        (highlighted?.let(::listOf) ?: currentWarningItems(feed?.optJSONArray("items"), Instant.now()))
            .flatMap { warningPolygons(it, regions) }
    }
    val style = styleState.value

    // A chosen frame is staged hidden beside the shown one; a staged frame never shown gives way.
    LaunchedEffect(style, frame) {
        // Nothing can be staged before a style exists; the effect runs again once loadStyle
        // supplies one.
        if (style == null || frame == null) return@LaunchedEffect
        // The previously staged frame is removed only if it never became the displayed one, so the
        // visible layer stays until its replacement is ready. The layer is removed before its
        // source because a source still used by a layer can't be removed.
        staged.value?.takeIf { it != displayed.value }?.let { style.removeLayer(it.layerId); style.removeSource(it.id) }
        // A new frame starts with no tile error and not ready, so readiness left over from the old
        // frame can't trigger a swap.
        tileError.value = false
        stageReady.value = false
        staged.value = frame
        if (frame != displayed.value) {
            // getValue can't miss here, because frame comes from the keys of the same tiles map.
            // Tiles are 256 px, and the layer starts at opacity 0 so its tiles load unseen.
            style.addSource(RasterSource(frame.id, TileSet("2.2.0", tiles.getValue(frame.time)), 256))
            style.addLayer(RasterLayer(frame.layerId, frame.id).apply { setProperties(PropertyFactory.rasterOpacity(0f)) })
        }
    }
    // Once the map is idle without tile errors the staged frame replaces the shown one.
    LaunchedEffect(style, stageReady.value) {
        val next = staged.value
        if (style == null || !stageReady.value || next == null || next == displayed.value) return@LaunchedEffect
        // The new layer is made visible before the old one is removed, so no blank moment appears
        // between frames.
        style.getLayer(next.layerId)?.setProperties(PropertyFactory.rasterOpacity(0.7f))
        displayed.value?.let { style.removeLayer(it.layerId); style.removeSource(it.id) }
        displayed.value = next
    }
    // Playback moves on only from a shown frame, so each frame is seen, and stops at the newest.
    LaunchedEffect(playing.value, displayed.value, frame) {
        // Waiting until displayed equals frame means a slow tile load holds playback on that frame
        // instead of skipping past it.
        if (!playing.value || frame == null || displayed.value != frame) return@LaunchedEffect
        if (selected == frames.lastIndex) {
            playing.value = false
        } else {
            // For example, speed 1 waits 800 ms and speed 2 waits 400 ms. Speed isn't a key of
            // this effect, so a change takes effect from the next step.
            delay(800L / speed.intValue)
            // The new time changes frame, which restarts the staging effect. After the swap, this
            // effect runs again for the new frame.
            chosenTime.value = frames[selected + 1]
        }
    }
    // Rebuilds the coverage overlay whenever the toggle, the radar reply or the style changes.
    // Removing first means the later add never meets an existing id.
    LaunchedEffect(style, coverage.value, state.radar) {
        if (style == null) return@LaunchedEffect
        style.removeLayer("$CoverageSource-layer")
        style.removeSource(CoverageSource)
        coverageError.value = false
        // optString gives "" when the reply has no coverage URL, and then no layer is added even
        // with the toggle on.
        val url = state.radar?.optString("coverage").orEmpty()
        if (coverage.value && url.isNotEmpty()) {
            style.addSource(RasterSource(CoverageSource, TileSet("2.2.0", url), 256))
            style.addLayer(RasterLayer("$CoverageSource-layer", CoverageSource))
        }
    }
    // Rebuilds the warning fill the same way whenever the toggle, the area list or the style
    // changes.
    LaunchedEffect(style, warningOverlay.value, areas) {
        if (style == null) return@LaunchedEffect
        style.removeLayer("$WarningSource-layer")
        style.removeSource(WarningSource)
        if (warningOverlay.value && areas.isNotEmpty()) {
            // All polygons go into one MultiPolygon, whose coordinates are a list of polygon
            // coordinate arrays, the same shape warningPolygons returns. A bare geometry like this
            // is valid GeoJSON for the source.
            val geometry = JSONObject().put("type", "MultiPolygon").put("coordinates", JSONArray(areas))
            style.addSource(GeoJsonSource(WarningSource, geometry.toString()))
            style.addLayer(FillLayer("$WarningSource-layer", WarningSource).apply {
                setProperties(PropertyFactory.fillColor(weatherWarning.copy(alpha = 0.35f).toArgb()))
            })
        }
    }
    // The camera shows the highlighted warning's area (its outer rings' points).
    LaunchedEffect(mapState.value, highlighted) {
        val map = mapState.value ?: return@LaunchedEffect
        // GeoJSON positions are [lon, lat], so index 1 becomes the latitude. Only ring 0 of each
        // polygon is used, because its holes lie inside it.
        val points = areas.flatMap { polygon ->
            val ring = polygon.optJSONArray(0) ?: JSONArray()
            (0 until ring.length()).map { LatLng(ring.getJSONArray(it).getDouble(1), ring.getJSONArray(it).getDouble(0)) }
        }
        // Without a highlight the camera stays where it is.
        if (highlighted == null || points.isEmpty()) return@LaunchedEffect
        // 48 is the padding kept around the bounds.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().apply { points.forEach(::include) }.build(), 48))
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val view = viewState.value
    // Keyed on the view, so a replaced MapView gets its own observer. addObserver replays events
    // up to the current lifecycle state, so a view created on a resumed screen still receives
    // onStart and onResume.
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view?.onStart()
                Lifecycle.Event.ON_RESUME -> view?.onResume()
                Lifecycle.Event.ON_PAUSE -> view?.onPause()
                Lifecycle.Event.ON_STOP -> view?.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        RadarOnDisposeEffect(lifecycle, observer, view)
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // frame?.time is the selected frame and displayed.value?.time the one on screen; they
        // differ while a frame is being staged.
        RadarMapPanel(
            state, frame?.time, viewState, mapState, styleState, mapError, staged, tileError, playing, stageReady,
            coverageError, displayed, displayed.value?.time, zone, settings.units,
        )(Modifier.fillMaxWidth().weight(1f))
        // When both errors hold, the radar data error is the one reported.
        if (state.radarError || mapError.value) {
            Text(
                text = if (state.radarError) w("Radardaten nicht verfügbar.", "Radar data unavailable.")
                else w("Karte konnte nicht geladen werden.", "Map could not load."),
                color = weatherWarning,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        RadarControls(
            zone, frames, selected, chosenTime, displayed.value?.time, speed, highlighted, state, playing, coverage,
            warningOverlay, coverageError, regions,
        )(Modifier.fillMaxWidth())
    }
}

/**
 * Shows a play/pause button, the time label, a speed button and one equal-width segment per frame.
 * Every action goes back through the callbacks, so the caller owns all the state.
 */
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
    // Leaving the app stops playback and returns to the newest frame.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { onPause() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled when there are no frames, since there is nothing to play.
        IconButton(onClick = onPlayToggle, enabled = frames.isNotEmpty()) { RadarTimelinePlayIcon(playing)() }
        // The label follows displayTimeMs rather than selected, so it can lag behind the
        // highlighted segment.
        Text(displayTimeMs?.let { time(it, zone) } ?: "—", Modifier.weight(1f), color = brandInk)
        TextButton(onClick = onSpeedChange) { with(RadarTimelineSpeedLabel(speedMultiplier)) { invoke() } }
    }
    Row(Modifier.fillMaxWidth().height(28.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Each segment's content description is its time, which lets screen readers announce the
        // bar.
        frames.forEachIndexed { index, frame ->
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(4.dp))
                    .background(if (index == selected) brandLilac else brandBorder)
                    .clickable { onFrameSelect(index) }
                    .semantics { contentDescription = time(frame, zone) },
            )
        }
    }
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
    mapErrorState.value = false
    // The callback compares identity with the current map, so a style that finishes loading for a
    // map that has since been replaced changes nothing.
    map.setStyle(MapStyle) { style ->
        if (mapState.value !== map) return@setStyle
        // A new style holds none of the frame layers, so staging starts over on it.
        stagedState.value = null
        displayedState.value = null
        stageReadyState.value = false
        tileErrorState.value = false
        // Set last, so the effects keyed on the style then re-add the frame, coverage and warning
        // layers onto it.
        styleState.value = style
    }
}

val coverageChipLabel: @Composable () -> Unit = { Text(w("Abdeckung", "Coverage")) }
val warningChipLabel: @Composable () -> Unit = { Text(w("Warnflächen", "Warning areas")) }
