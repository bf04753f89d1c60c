package com.telroren.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Up to count hours of the Open-Meteo hourly arrays (times in epoch seconds), starting with the
 * hour that contains fromEpochSec, so the current hour leads the strip. Missing values become NaN
 * (or code -1).
 */
fun forecastHours(hourly: JSONObject, fromEpochSec: Long, count: Int = 24): List<ForecastHour> {
    val times = hourly.optJSONArray("time") ?: return emptyList()
    fun value(key: String, index: Int) = hourly.optJSONArray(key)?.optDouble(index) ?: Double.NaN
    return (0 until times.length()).filter { times.optLong(it) + 3_600 > fromEpochSec }.take(count).map { index ->
        ForecastHour(
            times.optLong(index),
            value("temperature_2m", index),
            value("precipitation_probability", index),
            hourly.optJSONArray("weather_code")?.optInt(index, -1) ?: -1,
            value("apparent_temperature", index),
            value("precipitation", index),
            value("wind_gusts_10m", index),
        )
    }
}

/**
 * The first hour starting after nowSec whose condition differs from the current one, e.g. "Rain
 * from 15:00"; null when none does. Hours with an unknown code are no change.
 */
fun nextWeatherChange(hours: List<ForecastHour>, code: Int, nowSec: Long, zone: String, twelveHour: Boolean): String? {
    val now = condition(code)
    val next = hours.firstOrNull { it.epoch > nowSec && condition(it.code).let { label -> label != now && label != "—" } } ?: return null
    val clock = time(next.epoch, zone, twelveHour = twelveHour)
    return w("${condition(next.code)} ab $clock", "${condition(next.code)} from $clock")
}

/**
 * A strip of hour cells; the tapped hour is selected, scrolled fully into view and its feels-like,
 * precipitation and gusts are shown below the strip. A new list selects its first hour again.
 */
@Composable
fun HourlyForecast(hours: List<ForecastHour>, zone: String, title: String = w("Stündlich", "Hourly")) {
    val units = LocalWeatherUnits.current
    var selected by remember(hours) { mutableIntStateOf(0) }
    val tiles = rememberLazyListState()
    LaunchedEffect(hours, selected) { scrollIntoViewIfNeeded(tiles, selected) }
    CardBlock(title) {
        LazyRow(state = tiles, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            itemsIndexed(hours) { index, hour ->
                HourCell(time(hour.epoch, zone, twelveHour = units.twelveHour), hour.temperature, hour.chance, hour.code, index == selected) { selected = index }
            }
        }
        hours.getOrNull(selected)?.let { hour ->
            Text(
                listOfNotNull(
                    time(hour.epoch, zone, twelveHour = units.twelveHour) + " · " + condition(hour.code),
                    hour.feels.takeUnless(Double::isNaN)?.let { w("Gefühlt ", "Feels like ") + units.temperature(it) },
                    hour.precipitation.takeUnless(Double::isNaN)?.let { w("Niederschlag ", "Precipitation ") + "%.1f mm".format(it) },
                    hour.gust.takeUnless(Double::isNaN)?.let { w("Böen ", "Gusts ") + units.wind(it) },
                ).joinToString(" · "),
                color = brandMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A saved place's tile: name, and the icon and temperature of its cached forecast ("—" while none
 * is cached). The open place is outlined.
 */
@Composable
internal fun SavedPlaceCard(entry: SavedPlace, active: Boolean, units: WeatherUnits, forecast: JSONObject?, onClick: () -> Unit, modifier: Modifier) {
    val current = forecast?.optJSONObject("forecast")?.optJSONObject("current")
    val code = current?.optInt("weather_code", -1) ?: -1
    Surface(
        selected = active,
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = if (active) Color(0xFF29203F) else brandSurface,
        contentColor = brandInk,
        border = BorderStroke(1.dp, if (active) Color(0xFF604590) else brandBorder),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(entry.place.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (code >= 0) Icon(weatherIcon(code), null, Modifier.size(18.dp), tint = brandLilac)
                Text(units.temperature(current?.number("temperature_2m")), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
