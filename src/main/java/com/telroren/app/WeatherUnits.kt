/*
 * Converts Celsius and km/h readings into the chosen display units and adds a unit suffix.
 */
package com.telroren.app

data class WeatherUnits(val fahrenheit: Boolean = false, val metersPerSecond: Boolean = false, val twelveHour: Boolean = false) {
    /**
     * For example, 20°C becomes 68°F.
     */
    fun degrees(celsius: Double): Double = if (fahrenheit) celsius * 1.8 + 32 else celsius
    fun temperature(celsius: Double?): String = formatted(celsius?.let(::degrees), "°")
    /**
     * Dividing by 3.6 turns 36 km/h into 10 m/s.
     */
    val windUnit get() = if (metersPerSecond) "m/s" else "km/h"
    fun wind(kmh: Double?): String = if (metersPerSecond) formatted(kmh?.div(3.6), " m/s") else formatted(kmh, " km/h")
}
