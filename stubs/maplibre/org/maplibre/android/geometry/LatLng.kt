/* Stand-in for MapLibre's coordinate pair. */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
