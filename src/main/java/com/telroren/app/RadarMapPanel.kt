/*
 * Hosts a MapLibre map for the radar in a rounded box, with an optional frame label in the
 * top-left corner and a recenter button in the top-right. The view factory creates a MapView,
 * registers it in viewState and hooks listeners that write shared MutableState flags: load
 * failure, tile errors for the staged frame or the coverage source, idle meaning the staged frame
 * is ready, and camera moves withdrawing that readiness. Once the map arrives asynchronously, it
 * is stored, the camera is placed on the location and loadStyle is called. Every callback first
 * checks that its view is still the one in viewState. The recenter button acts only after mapState
 * holds a map.
 */
package com.telroren.app

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.tile.TileOperation

/**
 * Other code shares these state holders, and the panel writes into them from map callbacks;
 * timestamp only decides whether the label appears, while rendered, zone, units and tileErrorState
 * are handed to RadarMapLabel.
 */
internal class RadarMapPanel(
    private val state: WeatherState,
    private val timestamp: Long?,
    private val viewState: MutableState<MapView?>,
    private val mapState: MutableState<MapLibreMap?>,
    private val styleState: MutableState<Style?>,
    private val mapErrorState: MutableState<Boolean>,
    private val stagedState: MutableState<RadarFrame?>,
    private val tileErrorState: MutableState<Boolean>,
    private val playingState: MutableState<Boolean>,
    private val stageReadyState: MutableState<Boolean>,
    private val coverageErrorState: MutableState<Boolean>,
    private val displayedState: MutableState<RadarFrame?>,
    private val rendered: Long?,
    private val zone: String,
    private val units: WeatherUnits,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(20.dp))
                .background(brandRaised),
            contentAlignment = Alignment.TopStart,
        ) {
            AndroidView(
                factory = remember(state) {
                    { factoryContext: Context ->
                        MapLibre.getInstance(factoryContext)
                        MapView(factoryContext).apply {
                            // The MapView lifecycle starts here with an empty bundle, so no saved
                            // instance state is restored, and this happens before any listener or
                            // getMapAsync call.
                            onCreate(Bundle())
                            // Registering this view first makes the identity checks in the
                            // callbacks below pass only for it; clearing map and style drops
                            // references from an earlier view until getMapAsync and loadStyle set
                            // them again.
                            viewState.value = this
                            mapState.value = null
                            styleState.value = null
                            // Callbacks from a map view that has since been replaced are ignored.
                            addOnDidFailLoadingMapListener {
                                if (viewState.value === this) {
                                    mapErrorState.value = true
                                }
                            }
                            // Only Error operations matter here, and the failing tile set is
                            // compared with the staged frame's id and with the fixed coverage
                            // source id.
                            addOnTileActionListener { operation, _, _, _, _, _, tileSet ->
                                if (viewState.value !== this) return@addOnTileActionListener
                                if (
                                    operation == TileOperation.Error
                                ) {
                                    // When no frame is staged, the right side is null, so a named
                                    // tile set does not match; a match stops playback and
                                    // withdraws readiness together.
                                    if (tileSet == stagedState.value?.id) {
                                        tileErrorState.value = true
                                        playingState.value = false
                                        stageReadyState.value = false
                                    }
                                    if (tileSet == "weather-coverage") {
                                        coverageErrorState.value = true
                                    }
                                }
                            }
                            // Readiness needs a staged frame and no tile error, so after a
                            // staged-frame tile error, idle events leave stageReadyState false
                            // until tileErrorState is cleared.
                            addOnDidBecomeIdleListener {
                                if (
                                    viewState.value === this &&
                                    stagedState.value != null &&
                                    !tileErrorState.value
                                ) {
                                    stageReadyState.value = true
                                }
                            }

                            // The callback can arrive after this view has been replaced, in which
                            // case the map is not stored.
                            getMapAsync { map ->
                                if (viewState.value !== this) return@getMapAsync
                                mapState.value = map
                                // Any camera move withdraws readiness, so the next idle event has
                                // to set it again before the stage counts as ready.
                                map.addOnCameraMoveStartedListener {
                                    if (viewState.value === this) {
                                        stageReadyState.value = false
                                    }
                                }
                                map.uiSettings.isLogoEnabled = false
                                map.uiSettings.isAttributionEnabled = true
                                // For example, a place at 48.1, 11.6 opens centred there at zoom
                                // 6.0, and the user can zoom in no further than 9.0.
                                map.cameraPosition = CameraPosition.Builder()
                                    .target(LatLng(state.place.lat, state.place.lon))
                                    .zoom(6.0)
                                    .build()
                                map.setMaxZoomPreference(9.0)
                                // Style loading begins only after the map is stored and the camera
                                // set.
                                loadStyle(
                                    mapErrorState = mapErrorState,
                                    tileErrorState = tileErrorState,
                                    stagedState = stagedState,
                                    displayedState = displayedState,
                                    stageReadyState = stageReadyState,
                                    styleState = styleState,
                                    mapState = mapState,
                                    map = map,
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            // A null timestamp hides the whole label, although the label itself is built from
            // rendered rather than timestamp.
            if (timestamp != null) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = brandBackground.copy(alpha = 0.94f),
                    border = BorderStroke(1.dp, brandBorder),
                ) {
                    RadarMapLabel(rendered, zone, units, tileErrorState)()
                }
            }

            FilledTonalIconButton(
                onClick = remember(state) {
                    {
                        // Before getMapAsync has stored a map, a tap does nothing; afterwards it
                        // animates back to the same place and zoom 6.0 used for the initial
                        // camera.
                        val map = mapState.value
                        if (map != null) {
                            map.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(LatLng(state.place.lat, state.place.lon), 6.0)
                            )
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            ) {
                Icon(Icons.Rounded.MyLocation, contentDescription = null)
            }
        }
    }
}
