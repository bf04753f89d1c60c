/*
 * Renders the weather screen's Compose pieces: a current-conditions card, selectable hourly cells
 * and daily forecast rows with a temperature bar. A weather code picks an icon through
 * weatherIcon, a tint through weatherTint and a label through condition, so one code drives all
 * three. Every temperature and wind value is formatted through LocalWeatherUnits read from the
 * composition. Selection, staleness and refreshing state arrive as parameters, and user actions
 * leave only through the onSelect and onRefresh callbacks.
 */
package com.telroren.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.WbCloudy
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Shared by the sunny and partly cloudy tint and by the stale "updated" text in CurrentConditions.
 */
val weatherWarning = Color(0xFFFFCA71)

/**
 * Branches are tested top to bottom. Codes matching none of them, including negatives and 3, fall
 * to the generic cloud icon. For example, 73 hits the 71..77 branch and 81 hits the 80..82 branch.
 */
fun weatherIcon(code: Int): ImageVector = when {
    code == 0 -> Icons.Rounded.WbSunny
    code == 1 || code == 2 -> Icons.Rounded.WbCloudy
    code == 45 || code == 48 -> Icons.Rounded.BlurOn
    code in 71..77 || code == 85 || code == 86 -> Icons.Rounded.AcUnit
    code in 95..99 -> Icons.Rounded.Thunderstorm
    code in 51..67 || code in 80..82 -> Icons.Rounded.WaterDrop
    else -> Icons.Rounded.Cloud
}

/**
 * The ranges differ from weatherIcon. Every code from 51 to 86 gets this blue, including values
 * such as 68 or 83 that weatherIcon draws as a plain cloud. Fog, thunder, 3 and negative codes get
 * the lilac.
 */
private fun weatherTint(code: Int): Color = when {
    code == 0 || code == 1 || code == 2 -> weatherWarning
    code in 51..86 -> Color(0xFFA6CEFF)
    else -> brandLilac
}

@Composable
fun CurrentConditions(
    place: String,
    current: JSONObject,
    updated: String,
    stale: Boolean,
    nextChange: String?,
    refreshing: Boolean,
    onRefresh: () -> Unit
) {
    // A missing weather_code becomes -1, which shows the cloud icon. A missing is_day counts as
    // daytime.
    val units = LocalWeatherUnits.current
    val code = current.optInt("weather_code", -1)
    val night = current.optInt("is_day", 1) == 0
    // Wind speed and gust are read once because both feed the gust test below as well as the
    // display.
    val windSpeed = current.number("wind_speed_10m")
    val windGust = current.number("wind_gusts_10m")

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = brandSurface,
        contentColor = brandInk,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, brandBorder)
    ) {
        Column {
            // The scene only fills this box through matchParentSize, so the box's height comes
            // from the text column, never less than 206dp. Children are drawn in order: scene
            // first, then the ghost, with the text on top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 206.dp),
                contentAlignment = Alignment.TopStart
            ) {
                WeatherScene(Modifier.matchParentSize(), code, night, place)
                Image(
                    painter = painterResource(R.drawable.ghost),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(14.dp)
                        .size(30.dp),
                    alpha = 0.48f,
                    colorFilter = ColorFilter.tint(brandLilac)
                )
                // Capped at 60% of the width so the text leaves the right side of the scene and
                // the ghost uncovered.
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth(0.60f)
                        .padding(start = 20.dp, end = 0.dp, top = 18.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.LocationOn, null, Modifier.size(17.dp), tint = brandLilac)
                        Text(place, style = MaterialTheme.typography.titleMedium)
                    }
                    Text(units.temperature(current.number("temperature_2m")), style = MaterialTheme.typography.displayLarge)
                    Text(condition(code), style = MaterialTheme.typography.titleLarge)
                }
            }
            // The schedule row is omitted entirely when there is no upcoming change, so the card
            // gets shorter.
            if (nextChange != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 13.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.Schedule, null, Modifier.size(18.dp), tint = brandLilac)
                    Text(nextChange, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Top alignment keeps both labels level when only the wind metric gains an extra gust
            // line.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                WeatherMetric(
                    Icons.Rounded.Thermostat,
                    w("Gefühlt", "Feels like"),
                    units.temperature(current.number("apparent_temperature")),
                    Modifier.weight(1f)
                )
                WeatherMetric(
                    Icons.Rounded.Air,
                    w("Wind", "Wind"),
                    units.wind(windSpeed),
                    Modifier.weight(1f),
                    // Gusts are only shown when clearly stronger than the mean wind
                    supporting = if (windSpeed != null && windGust != null && windGust > windSpeed + 10 && windGust > windSpeed * 1.25) {
                        // For example, wind 20 with gusts 31 passes both tests: 31 > 30 and 31 >
                        // 25. Wind 60 with gusts 72 clears the +10 margin but fails the 1.25
                        // factor, because 72 < 75, so nothing is shown.
                        w("Böen ", "Gusts ") + units.wind(windGust)
                    } else null
                )
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp), color = brandBorder)
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 14.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 pushes the refresh button to the end of the row. A stale reading
                // switches the timestamp to the warning color.
                Text(
                    updated,
                    modifier = Modifier.weight(1f),
                    color = if (stale) weatherWarning else brandMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // Disabling the button while refreshing keeps onRefresh from firing again until
                // the caller clears the flag.
                IconButton(onClick = onRefresh, enabled = !refreshing) {
                    RefreshIconContent(refreshing).Content()
                }
            }
        }
    }
}

/**
 * Icon beside a label and value column. The optional supporting line appears only when it is
 * non-null, which changes the metric's height.
 */
@Composable
private fun WeatherMetric(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier,
    supporting: String? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(17.dp), tint = brandLilac)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = brandMuted, style = MaterialTheme.typography.labelSmall)
            Text(value, style = MaterialTheme.typography.titleMedium)
            supporting?.let {
                Text(it, color = brandLilac, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Selection is owned by the caller. Tapping only calls onSelect, and the selected look follows the
 * selected flag on the next composition.
 */
@Composable
fun HourCell(time: String, temperature: Double, chance: Double, code: Int, selected: Boolean, onSelect: () -> Unit) {
    val units = LocalWeatherUnits.current
    Surface(
        selected = selected,
        onClick = onSelect,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) Color(0xFF29203F) else Color.Transparent,
        contentColor = brandInk,
        border = if (selected) BorderStroke(1.dp, Color(0xFF604590)) else null
    ) {
        // The minimum width keeps cells with short time or temperature texts from shrinking below
        // 62dp.
        Column(
            modifier = Modifier.widthIn(min = 62.dp).padding(horizontal = 9.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(time, color = if (selected) brandLilac else brandMuted, style = MaterialTheme.typography.labelMedium)
            // A negative code skips the icon, so the cell shows time, temperature and chance only.
            if (code >= 0) Icon(weatherIcon(code), null, Modifier.size(20.dp), tint = weatherTint(code))
            Text(units.temperature(temperature), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.WaterDrop, null, Modifier.size(11.dp), tint = brandLilac)
                Text(formatted(chance, "%"), color = brandMuted, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * The low and high values describe one day. minTemp and maxTemp give the scale for its bar, and
 * either may be null, which leaves only the empty track.
 */
@Composable
fun ForecastDay(date: String, code: Int, low: Double, high: Double, minTemp: Double?, maxTemp: Double?) {
    val units = LocalWeatherUnits.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(date, style = MaterialTheme.typography.bodyMedium)
            Text(
                condition(code),
                color = brandMuted,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Box(
            modifier = Modifier.width(22.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                weatherIcon(code),
                null,
                Modifier.size(18.dp),
                tint = weatherTint(code)
            )
        }
        // The End alignment and minimum width give the low and high texts a common column. This
        // keeps bars in different rows starting and ending at similar positions.
        Text(
            units.temperature(low),
            modifier = Modifier.widthIn(min = 32.dp),
            color = brandMuted,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.End
        )
        // Temperature bar: the day's low..high span placed within the overall min..max range
        Canvas(modifier = Modifier.weight(0.46f).height(5.dp)) {
            // Round caps extend half the stroke width past each end. Inset the track by that
            // radius and shorten it by the full height so the caps stay inside the canvas. On a
            // canvas narrower than its height, the width is clamped to zero.
            val graphHeight = size.height
            val barRadius = graphHeight / 2
            val start = barRadius
            val availableWidth = (size.width - graphHeight).coerceAtLeast(0f)
            drawLine(
                color = brandBorder,
                start = Offset(start, barRadius),
                end = Offset(start + availableWidth, barRadius),
                strokeWidth = graphHeight,
                cap = StrokeCap.Round
            )

            // If the check fails, the code returns after drawing the grey track, so the row still
            // shows an empty bar. The negated comparison also rejects NaN bounds, because any
            // comparison with NaN is false.
            if (
                minTemp == null ||
                maxTemp == null ||
                !low.isFinite() ||
                !high.isFinite() ||
                !(maxTemp >= minTemp)
            ) return@Canvas

            // A flooring of 1 avoids dividing by zero when all days share one temperature. For
            // example, min 10 and max 10 give range 1, and low and high of 10 both map to 0, so a
            // dot is drawn.
            val range = (maxTemp - minTemp).coerceAtLeast(1.0)
            // For example, minTemp 5, maxTemp 25, low 10 and high 20 with 100 px available give
            // fractions 0.25 and 0.75. That places the bar from start+25 to start+75. Values
            // outside the range are clamped to the track ends.
            val lowX = start + availableWidth * ((low - minTemp) / range).toFloat().coerceIn(0f, 1f)
            val highX = start + availableWidth * ((high - minTemp) / range).toFloat().coerceIn(0f, 1f)
            // A dot is drawn when low and high land on the same point, when both are clamped to
            // one end, or when low exceeds high. Its radius matches the bar thickness.
            if (highX <= lowX) {
                drawCircle(color = brandLilac, radius = barRadius, center = Offset(lowX, barRadius))
            } else {
                // The gradient is stretched from lowX to highX, so every day's bar shows the full
                // color sweep whatever its length.
                drawLine(
                    brush = Brush.horizontalGradient(listOf(violet, Color(0xFFF1AC9C)), lowX, highX),
                    start = Offset(lowX, barRadius),
                    end = Offset(highX, barRadius),
                    strokeWidth = graphHeight,
                    cap = StrokeCap.Round
                )
            }
        }
        // The high uses bold at a fixed 14sp. The low uses the muted labelLarge style, so the two
        // read differently.
        Text(
            units.temperature(high),
            modifier = Modifier.widthIn(min = 32.dp),
            textAlign = TextAlign.End,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp
        )
    }
}
