package com.telroren.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

fun forecastHours(hourly: JSONObject, fromEpochSec: Long, count: Int = 24): List<ForecastHour> = TODO()

fun nextWeatherChange(hours: List<ForecastHour>, code: Int, nowSec: Long, zone: String, twelveHour: Boolean): String? = TODO()

@Composable
fun HourlyForecast(hours: List<ForecastHour>, zone: String, title: String = w("Stündlich", "Hourly")) {
    TODO()
}

@Composable
internal fun SavedPlaceCard(entry: SavedPlace, active: Boolean, units: WeatherUnits, forecast: JSONObject?, onClick: () -> Unit, modifier: Modifier) {
    TODO()
}
