/*
 * Stand-in for the weather server's journey weather: samples for the requested points and path,
 * computed with the forecast formula of WeatherRoutes.kt and the warning feed handed over at start.
 */
package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * GET /journey-weather?points=[…] or POST {points, path}: one sample per point (weather at its
 * hour from the /weather formulas, or outside_forecast beyond the next 7 days), the warnings of the
 * points' countries whose area holds a point or a path vertex ([lon, lat]), the strongest gust of
 * the samples and the walk from the "parking" to the "event" point.
 */
internal fun StandInServer.journey(exchange: HttpExchange) {
    val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString()) else null
    val points = body?.getJSONArray("points") ?: JSONArray(query(exchange).getValue("points"))
    val path = body?.optJSONArray("path") ?: JSONArray()
    val now = Instant.now()
    val first = now.truncatedTo(ChronoUnit.HOURS).epochSecond
    val samples = JSONArray()
    val warnings = JSONArray()
    var maxGust = 0
    val places = (0 until path.length()).map { path.getJSONArray(it).let { p -> p.getDouble(1) to p.getDouble(0) } }.toMutableList()
    val countries = mutableSetOf<String>()
    for (i in 0 until points.length()) {
        val p = points.getJSONObject(i)
        val lat = p.getDouble("lat")
        val lon = p.getDouble("lon")
        val zone = zoneAt(lon)
        val hour = p.getLong("at") / 1_000 / 3_600 * 3_600
        val feed = warningFeed(p.optString("country"), now.toEpochMilli())
        val sample = JSONObject().put("label", p.optString("label")).put("at", p.getLong("at")).put("zone", zone)
            .put("warningsStatus", feed.getString("status"))
        if (hour < first || hour > now.epochSecond + 7 * 86_400) sample.put("status", "outside_forecast")
        else {
            val code = codeAt(lat, lon, hour)
            sample.put("status", "available").put("temperature_2m", temperatureAt(lat, lon, hour, zone))
                .put("precipitation_probability", chanceOf(code))
            maxGust = maxOf(maxGust, 20 + chanceOf(code) / 3)
        }
        samples.put(sample)
        places += lat to lon
        countries += p.optString("country")
    }
    for (country in countries) {
        val feed = warningFeed(country, now.toEpochMilli())
        val items = feed.getJSONArray("items")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val own = item.optJSONObject("geometry")
            val areas = item.optJSONArray("areas") ?: JSONArray()
            val shapes = if (own != null) polygons(own) else (0 until areas.length()).flatMap { feed.getJSONObject("regions").optJSONObject(areas.getString(it))?.let(::polygons).orEmpty() }
            if (places.any { (lat, lon) -> shapes.any { inside(it, lat, lon) } }) {
                warnings.put(JSONObject(item.toString()).put("match", if (own != null) "exact" else "regional"))
            }
        }
    }
    val parking = (0 until points.length()).map(points::getJSONObject).firstOrNull { it.optString("label") == "parking" }
    val event = (0 until points.length()).map(points::getJSONObject).firstOrNull { it.optString("label") == "event" }
    val walk = if (parking != null && event != null) ((event.getLong("at") - parking.getLong("at")) / 60_000).coerceAtLeast(0) else 0
    send(exchange, 200, JSONObject().put("samples", samples).put("warnings", warnings).put("maxGustKmh", maxGust).put("walkMinutes", walk))
}

private fun polygons(geometry: JSONObject): List<JSONArray> {
    val coordinates = geometry.getJSONArray("coordinates")
    return if (geometry.getString("type") == "MultiPolygon") (0 until coordinates.length()).map(coordinates::getJSONArray) else listOf(coordinates)
}

// Even-odd rule over all rings, so a point in a hole is outside.
private fun inside(polygon: JSONArray, lat: Double, lon: Double) = (0 until polygon.length()).count { r ->
    val ring = polygon.getJSONArray(r)
    (0 until ring.length()).count { i ->
        val a = ring.getJSONArray(i)
        val b = ring.getJSONArray((i + 1) % ring.length())
        (a.getDouble(1) > lat) != (b.getDouble(1) > lat) &&
            lon < (b.getDouble(0) - a.getDouble(0)) * (lat - a.getDouble(1)) / (b.getDouble(1) - a.getDouble(1)) + a.getDouble(0)
    } % 2 == 1
} % 2 == 1
