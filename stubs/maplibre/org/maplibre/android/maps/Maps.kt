/*
 * Stand-in for MapLibre's map view, map and style (a native renderer that cannot load here): it
 * records the camera, the style's sources and layers, calls back getMapAsync and style loading on
 * the main looper, and reports idle there after each change, as a renderer that settles would. It
 * renders nothing and fetches no style or tiles.
 */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import kotlin.math.min
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source
import org.maplibre.android.tile.TileOperation

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

class Style internal constructor(internal val uri: String, private val settle: () -> Unit) {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    internal val sources = linkedMapOf<String, Source>()
    internal val layers = linkedMapOf<String, Layer>()

    // Like the renderer, ids are unique and a source stays while a layer uses it.
    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
        settle()
    }

    fun addLayer(layer: Layer) {
        check(layer.id !in layers) { "Layer ${layer.id} already exists" }
        layer.changed = settle
        layers[layer.id] = layer
        settle()
    }

    fun getLayer(id: String): Layer? = layers[id]

    fun removeLayer(id: String): Boolean = (layers.remove(id) != null).also { if (it) settle() }

    fun removeSource(id: String): Boolean =
        (layers.values.none { it.sourceId == id } && sources.remove(id) != null).also { if (it) settle() }
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnCameraMoveStartedListener { fun onCameraMoveStarted(reason: Int) }

    val uiSettings = UiSettings()
    var cameraPosition: CameraPosition = CameraPosition(null, 0.0)
    var maxZoom = 25.0
        private set
    internal var style: Style? = null
        private set
    private val moveStarted = mutableListOf<OnCameraMoveStartedListener>()

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStarted += listener }
    fun setMaxZoomPreference(zoom: Double) { maxZoom = zoom }
    fun animateCamera(update: CameraUpdate) {
        moveStarted.forEach { it.onCameraMoveStarted(1) }
        cameraPosition = CameraPosition(update.position.target, min(update.position.zoom, maxZoom))
        view.settle()
    }

    /** The uri is recorded, not fetched; the new style starts empty. */
    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        val loading = Style(uri, view::settle)
        style = loading
        view.post { if (style === loading) callback.onStyleLoaded(loading) }
        view.settle()
    }
}

class MapView(context: Context) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(errorMessage: String) }
    fun interface OnDidBecomeIdleListener { fun onDidBecomeIdle() }
    fun interface OnTileActionListener {
        fun onTileAction(operation: TileOperation, x: Int, y: Int, z: Int, wrap: Int, overscaledZ: Int, tileSet: String)
    }

    private val main = Handler(Looper.getMainLooper())
    internal val map = MapLibreMap(this)
    internal val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    internal val idleListeners = mutableListOf<OnDidBecomeIdleListener>()
    internal val tileListeners = mutableListOf<OnTileActionListener>()

    internal fun post(action: () -> Unit) { main.post(action) }
    internal fun settle() = post { idleListeners.toList().forEach { it.onDidBecomeIdle() } }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }
    fun addOnDidBecomeIdleListener(listener: OnDidBecomeIdleListener) { idleListeners += listener }
    fun addOnTileActionListener(listener: OnTileActionListener) { tileListeners += listener }
    fun getMapAsync(callback: OnMapReadyCallback) { post { callback.onMapReady(map) } }
}
