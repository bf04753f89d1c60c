/* Stand-in for MapLibre's tile action kinds reported to tile action listeners. */
package org.maplibre.android.tile

enum class TileOperation { RequestedFromCache, RequestedFromNetwork, LoadFromNetwork, LoadFromCache, StartParse, EndParse, Error, Cancelled, NullOp }
