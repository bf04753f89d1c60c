/*
 * Holds one immutable snapshot of the screen: the place and its forecast, search results, radar,
 * saved places, their forecasts, and loading and error flags.
 */
package com.telroren.app

import org.json.JSONObject

data class WeatherState(
    val place: Place = Place("Belgrad", 44.8176, 20.4633, "RS"),
    val data: JSONObject? = null,
    val loading: Boolean = false,
    val error: Boolean = false,
    val results: List<Place> = emptyList(),
    val searchError: Boolean = false,
    val radar: JSONObject? = null,
    val radarError: Boolean = false,
    val saved: List<SavedPlace> = emptyList(),
    val savedForecasts: Map<String, JSONObject> = emptyMap()
)
