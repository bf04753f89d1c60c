/*
 * Stand-in for MapLibre's map view and map (a native renderer that cannot load here): it records
 * the camera, calls back getMapAsync on the main looper, and renders nothing.
 */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.tile.TileOperation

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

class Style

class MapLibreMap internal constructor() {
    fun interface OnCameraMoveStartedListener { fun onCameraMoveStarted(reason: Int) }

    val uiSettings = UiSettings()
    var cameraPosition: CameraPosition = CameraPosition(null, 0.0)
    var maxZoom = 25.0
        private set
    private val moveStarted = mutableListOf<OnCameraMoveStartedListener>()

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStarted += listener }
    fun setMaxZoomPreference(zoom: Double) { maxZoom = zoom }
    fun animateCamera(update: CameraUpdate) {
        moveStarted.forEach { it.onCameraMoveStarted(1) }
        cameraPosition = update.position
    }
}

class MapView(context: Context) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(errorMessage: String) }
    fun interface OnDidBecomeIdleListener { fun onDidBecomeIdle() }
    fun interface OnTileActionListener {
        fun onTileAction(operation: TileOperation, x: Int, y: Int, z: Int, wrap: Int, overscaledZ: Int, tileSet: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val map = MapLibreMap()
    internal val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    internal val idleListeners = mutableListOf<OnDidBecomeIdleListener>()
    internal val tileListeners = mutableListOf<OnTileActionListener>()

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }
    fun addOnDidBecomeIdleListener(listener: OnDidBecomeIdleListener) { idleListeners += listener }
    fun addOnTileActionListener(listener: OnTileActionListener) { tileListeners += listener }
    fun getMapAsync(callback: OnMapReadyCallback) { main.post { callback.onMapReady(map) } }
}
