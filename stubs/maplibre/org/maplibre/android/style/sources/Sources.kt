/*
 * Stand-in for MapLibre's style sources (a native renderer that cannot load here): a raster source
 * from a tile URL template and a GeoJSON source, kept as plain records; nothing is fetched.
 */
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class TileSet(val tilejson: String, vararg val tiles: String)

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class GeoJsonSource(id: String, val geoJson: String) : Source(id)
