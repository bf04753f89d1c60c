/*
 * Holds the server, update and unit settings as one immutable value. Its server and update
 * defaults equal the fallbacks that WeatherPreferences uses for unset keys.
 */
package com.telroren.app

data class WeatherSettings(
    val server: String = "https://203.0.113.10:4441/",
    val updateServer: String = "https://203.0.113.10:4441/",
    val updateChannel: String = "stable",
    val autoUpdates: Boolean = true,
    val wifiOnlyUpdates: Boolean = true,
    val units: WeatherUnits = WeatherUnits(),
)
