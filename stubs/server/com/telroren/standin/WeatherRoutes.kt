/*
 * Stand-in for the weather server's forecast and city search: forecasts computed from a formula of
 * place and time (Open-Meteo field names), warnings from the file handed to StandInServer, cities
 * from stubs/server/places.json.
 */
package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

// Weather codes the formula cycles through: clear, clouds, fog, rain, showers, storm, snow.
private val codes = intArrayOf(0, 1, 2, 3, 45, 61, 63, 80, 95, 71)

/** The fixed UTC offset nearest to the longitude, e.g. 20.5 gives Etc/GMT-1 (UTC+1). */
fun zoneAt(lon: Double): String = (lon / 15).roundToInt().let { if (it == 0) "UTC" else "Etc/GMT${if (it > 0) "-" else "+"}${abs(it)}" }

fun temperatureAt(lat: Double, lon: Double, epoch: Long, zone: String): Double {
    val hour = Instant.ofEpochSecond(epoch).atZone(ZoneId.of(zone)).hour
    val day = epoch / 86_400
    return ((25 - abs(lat) * 0.35 + 6 * sin(2 * PI * (hour - 9) / 24) + 3 * sin(day + lon)) * 10).roundToInt() / 10.0
}

/** The code changes every three hours, walking the list from a start that the place picks. */
fun codeAt(lat: Double, lon: Double, epoch: Long): Int =
    codes[((epoch / 10_800 + (abs(lat) + abs(lon)).toLong()) % codes.size).toInt()]

fun chanceOf(code: Int) = when (code) { 0, 1 -> 0; 2, 3 -> 10; 45 -> 20; 95 -> 90; else -> 70 }

internal fun StandInServer.weather(exchange: HttpExchange) {
    val q = query(exchange)
    val lat = q.getValue("lat").toDouble()
    val lon = q.getValue("lon").toDouble()
    val zone = zoneAt(lon)
    val now = Instant.now()
    val midnight = now.atZone(ZoneId.of(zone)).truncatedTo(ChronoUnit.DAYS).toEpochSecond()
    val currentTime = now.truncatedTo(ChronoUnit.HOURS).epochSecond
    val code = codeAt(lat, lon, currentTime)
    val temperature = temperatureAt(lat, lon, currentTime, zone)
    val hourly = JSONObject()
    val hours = (0 until 7 * 24).map { midnight + it * 3_600L }
    hourly.put("time", JSONArray(hours))
    hourly.put("temperature_2m", JSONArray(hours.map { temperatureAt(lat, lon, it, zone) }))
    hourly.put("apparent_temperature", JSONArray(hours.map { temperatureAt(lat, lon, it, zone) - 2 }))
    hourly.put("weather_code", JSONArray(hours.map { codeAt(lat, lon, it) }))
    hourly.put("precipitation_probability", JSONArray(hours.map { chanceOf(codeAt(lat, lon, it)) }))
    hourly.put("precipitation", JSONArray(hours.map { chanceOf(codeAt(lat, lon, it)) / 50.0 }))
    hourly.put("wind_gusts_10m", JSONArray(hours.map { 20 + chanceOf(codeAt(lat, lon, it)) / 3 }))
    val days = (0 until 7).map { midnight + it * 86_400L }
    val dayHours = days.map { day -> hours.filter { it in day until day + 86_400 } }
    val daily = JSONObject()
        .put("time", JSONArray(days))
        .put("weather_code", JSONArray(days.map { codeAt(lat, lon, it + 12 * 3_600) }))
        .put("temperature_2m_min", JSONArray(dayHours.map { h -> h.minOf { temperatureAt(lat, lon, it, zone) } }))
        .put("temperature_2m_max", JSONArray(dayHours.map { h -> h.maxOf { temperatureAt(lat, lon, it, zone) } }))
        .put("uv_index_max", JSONArray(days.map { ((10 - abs(lat) / 10) * 10).roundToInt() / 10.0 }))
        .put("sunrise", JSONArray(days.map { it + 6 * 3_600 }))
        .put("sunset", JSONArray(days.map { it + 19 * 3_600 }))
    val current = JSONObject()
        .put("time", currentTime)
        .put("temperature_2m", temperature)
        .put("apparent_temperature", temperature - 2)
        .put("relative_humidity_2m", 40 + chanceOf(code) / 2)
        .put("precipitation", chanceOf(code) / 50.0)
        .put("weather_code", code)
        .put("wind_speed_10m", 10 + abs(lon) % 10)
        .put("wind_gusts_10m", 20 + abs(lon) % 10 + chanceOf(code) / 3)
        .put("is_day", if (Instant.ofEpochSecond(currentTime).atZone(ZoneId.of(zone)).hour in 6 until 19) 1 else 0)
    val forecast = JSONObject().put("timezone", zone).put("current", current).put("hourly", hourly).put("daily", daily)
    val air = JSONObject().put("current", JSONObject()
        .put("european_aqi", (abs(lat) + abs(lon)).roundToInt() % 100)
        .put("pm2_5", (abs(lat) % 20).roundToInt())
        .put("pm10", (abs(lon) % 30).roundToInt()))
    send(exchange, 200, JSONObject()
        .put("fetchedAt", now.toEpochMilli())
        .put("forecast", forecast)
        .put("air", air)
        .put("warnings", warningFeed(q["country"].orEmpty(), now.toEpochMilli())))
}

/**
 * The country's feed from the warnings file: its status (default available), fetchedAt (default
 * now), items and regions; a country the file lacks answers unsupported.
 */
fun StandInServer.warningFeed(country: String, now: Long): JSONObject {
    val feeds = warnings?.takeIf(File::isFile)?.readText()?.let(::JSONObject) ?: JSONObject()
    val feed = feeds.optJSONObject(country)
        ?: return JSONObject().put("status", "unsupported").put("fetchedAt", now).put("items", JSONArray()).put("regions", JSONObject())
    return JSONObject()
        .put("status", feed.optString("status", "available"))
        .put("fetchedAt", feed.optLong("fetchedAt", now))
        .put("items", feed.optJSONArray("items") ?: JSONArray())
        .put("regions", feed.optJSONObject("regions") ?: JSONObject())
}

internal fun StandInServer.search(exchange: HttpExchange) {
    val q = query(exchange).getValue("q").trim()
    val places = JSONArray(File("stubs/server/places.json").readText())
    val results = JSONArray()
    for (i in 0 until places.length()) {
        val place = places.getJSONObject(i)
        if (place.getString("name").contains(q, ignoreCase = true)) results.put(place)
    }
    send(exchange, 200, JSONObject().put("results", results))
}
