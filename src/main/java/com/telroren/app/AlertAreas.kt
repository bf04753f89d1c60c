package com.telroren.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Warnings of one kind whose periods overlap; groupWarnings adds to warnings as it goes.
 */
class WarningGroup(val type: Int, val title: String, val warnings: MutableList<JSONObject>) {
    /** A missing level counts as 0. */
    val highestLevel get() = warnings.maxOf { it.optInt("level") }

    /** The distinct area codes that the group's warnings list. */
    val areas get() = warnings.flatMap { warning ->
        val codes = warning.optJSONArray("areas") ?: JSONArray()
        List(codes.length()) { codes.optString(it) }.filter(String::isNotBlank)
    }.distinct()
}

/**
 * The warning's polygons as GeoJSON polygon coordinates (rings of [lon, lat]): from its own
 * geometry, or else from the feed's shared regions by the area codes it lists.
 */
fun warningPolygons(alert: JSONObject, regions: JSONObject?): List<JSONArray> {
    alert.optJSONObject("geometry")?.let { own -> polygons(own).takeIf { it.isNotEmpty() }?.let { return it } }
    val codes = alert.optJSONArray("areas") ?: return emptyList()
    return (0 until codes.length()).flatMap { index ->
        regions?.optJSONObject(codes.optString(index))?.let(::polygons).orEmpty()
    }
}

private fun polygons(geometry: JSONObject): List<JSONArray> {
    val coordinates = geometry.optJSONArray("coordinates") ?: return emptyList()
    return when (geometry.optString("type")) {
        "Polygon" -> listOf(coordinates)
        "MultiPolygon" -> (0 until coordinates.length()).mapNotNull { coordinates.optJSONArray(it) }
        else -> emptyList()
    }
}

/**
 * True when the place lies inside one of the warning's polygons: inside the outer ring and in
 * none of its holes.
 */
fun containsPlace(alert: JSONObject, place: Place, regions: JSONObject?): Boolean =
    warningPolygons(alert, regions).any { polygon ->
        val rings = (0 until polygon.length()).mapNotNull { polygon.optJSONArray(it) }
        rings.isNotEmpty() && inRing(rings[0], place) && rings.drop(1).none { inRing(it, place) }
    }

// Even-odd ray casting along the latitude line through the place.
private fun inRing(ring: JSONArray, place: Place): Boolean {
    var inside = false
    var j = ring.length() - 1
    for (i in 0 until ring.length()) {
        val a = ring.optJSONArray(i) ?: return false
        val b = ring.optJSONArray(j) ?: return false
        val (ax, ay) = a.optDouble(0) to a.optDouble(1)
        val (bx, by) = b.optDouble(0) to b.optDouble(1)
        if ((ay > place.lat) != (by > place.lat) && place.lon < (bx - ax) * (place.lat - ay) / (by - ay) + ax) inside = !inside
        j = i
    }
    return inside
}
