/*
 * Stand-in for the weather server's journey weather: samples for the requested points and path,
 * computed with the forecast formula of WeatherRoutes.kt and the warning feed handed over at start.
 */
package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import com.telroren.app.Place
import com.telroren.app.containsPlace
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
            // The app's own area rules decide whether a point or path vertex lies in the warning.
            if (places.any { (lat, lon) -> containsPlace(item, Place("", lat, lon, country), feed.getJSONObject("regions")) }) {
                warnings.put(JSONObject(item.toString()).put("match", if (item.has("geometry")) "exact" else "regional"))
            }
        }
    }
    val parking = (0 until points.length()).map(points::getJSONObject).firstOrNull { it.optString("label") == "parking" }
    val event = (0 until points.length()).map(points::getJSONObject).firstOrNull { it.optString("label") == "event" }
    val walk = if (parking != null && event != null) ((event.getLong("at") - parking.getLong("at")) / 60_000).coerceAtLeast(0) else 0
    send(exchange, 200, JSONObject().put("samples", samples).put("warnings", warnings).put("maxGustKmh", maxGust).put("walkMinutes", walk))
}
