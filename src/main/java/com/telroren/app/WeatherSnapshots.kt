/*
 * Keeps the selected place, its forecast, the saved places with their minimums, and a forecast
 * cache for each saved place in one SharedPreferences file. The selected place's forecast is kept
 * under "data" and each saved place's under "place:<key>". select copies a cached forecast into
 * "data". write only replaces a stored forecast with one whose fetchedAt is not older. Every
 * method that reads and then writes holds one lock shared by all instances.
 */
package com.telroren.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class WeatherSnapshots(context: Context) {
    private val local = context.getSharedPreferences("last-weather", Context.MODE_PRIVATE)

    fun selected(): Place {
        val name = local.getString("name", "Belgrad").orEmpty()
        // SharedPreferences cannot store a double, so coordinates are kept as raw bits and rebuilt
        // with longBitsToDouble.
        val lat = java.lang.Double.longBitsToDouble(local.getLong("lat", 44.8176.toBits()))
        val lon = java.lang.Double.longBitsToDouble(local.getLong("lon", 20.4633.toBits()))
        val country = local.getString("country", "RS").orEmpty()
        return Place(name, lat, lon, country)
    }

    fun saved(): List<SavedPlace> {
        // A missing or corrupt list reads as empty instead of throwing.
        val json = runCatching { JSONArray(local.getString("saved", "[]")) }.getOrElse { JSONArray() }
        return (0 until json.length()).mapNotNull { index ->
            val item = json.optJSONObject(index) ?: return@mapNotNull null
            val lat = item.optDouble("lat")
            val lon = item.optDouble("lon")
            // optDouble gives NaN for a missing field, and NaN falls in no range, so such entries
            // are dropped along with out-of-range ones.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            SavedPlace(Place(item.optString("name"), lat, lon, item.optString("country")), item.optInt("minimum"))
        }
    }

    fun savePlaces(places: List<SavedPlace>) {
        synchronized(transaction) {
            val array = JSONArray()
            for ((place, minimum) in places) {
                array.put(JSONObject()
                    .put("name", place.name)
                    .put("lat", place.lat)
                    .put("lon", place.lon)
                    .put("country", place.country)
                    .put("minimum", minimum))
            }
            val keys = places.map { "place:${it.place.key}" }.toSet()
            local.edit().apply {
                putString("saved", array.toString())
                // Removes cached forecasts for places no longer in the list, in the same edit that
                // rewrites the list.
                local.all.keys.filter { it.startsWith("place:") && it !in keys }.forEach(::remove)
                apply()
            }
        }
    }

    fun read(place: Place): JSONObject? = synchronized(transaction) {
        // A place that is currently selected is always read from "data", even if it is also saved.
        val key = if (selected().key == place.key) "data" else "place:${place.key}"
        val text = local.getString(key, null) ?: return@synchronized null
        runCatching { JSONObject(text) }.getOrNull()
    }

    fun select(place: Place): JSONObject? = synchronized(transaction) {
        // Reads before the edit, so the old selection still decides the key; the lock is
        // reentrant, so the nested synchronized call works.
        val data = read(place)
        local.edit()
            .putString("name", place.name)
            .putLong("lat", place.lat.toBits())
            .putLong("lon", place.lon.toBits())
            .putString("country", place.country)
            .putString("data", data?.toString())
            .apply()
        data
    }

    /** Stores data only when the target is still monitored; newer responses never lose to slow ones. */
    fun write(place: Place, data: JSONObject) {
        synchronized(transaction) {
            local.edit().apply {
                if (selected().key == place.key) addIfNewer(data, "data")
                // A place that is both selected and saved gets written under both keys.
                if (saved().any { it.place.key == place.key }) addIfNewer(data, "place:${place.key}")
                apply()
            }
        }
    }

    private fun SharedPreferences.Editor.addIfNewer(data: JSONObject, key: String) {
        // A stored forecast that can't be parsed counts as absent and is overwritten; a missing
        // fetchedAt reads as 0.
        val existing = local.getString(key, null)?.let { runCatching { JSONObject(it).optLong("fetchedAt") }.getOrNull() }
        // Ties still write: stored 100 with new 100 replaces it, new 90 is skipped.
        if (existing == null || data.optLong("fetchedAt") >= existing) putString(key, data.toString())
    }

    private companion object {
        val transaction = Any()
    }
}
