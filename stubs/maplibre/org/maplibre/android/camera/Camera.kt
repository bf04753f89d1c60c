/* Stand-in for MapLibre's camera types: a position and the updates that move to one. */
package org.maplibre.android.camera

import kotlin.math.log2
import kotlin.math.max
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(CameraPosition(latLng, zoom))

    /** Centres the bounds at the zoom where they fit, inside padding, a 512-pixel view (the world is 512 pixels wide at zoom 0). */
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate {
        val span = max(bounds.longitudeEast - bounds.longitudeWest, bounds.latitudeNorth - bounds.latitudeSouth)
        return CameraUpdate(CameraPosition(bounds.center, log2((512.0 - 2 * padding) / 512 * 360 / max(span, 1e-9))))
    }
}
