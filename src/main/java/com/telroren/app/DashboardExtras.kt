package com.telroren.app

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telroren.app.i18n.AppLanguage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Two-letter ISO country code for an arbitrary coordinate via the device's
 * [Geocoder]. `""` when it cannot be determined (no Geocoder, no match,
 * timeout, …).
 */
internal suspend fun countryAt(context: Context, lat: Double, lon: Double): String {
  if (!Geocoder.isPresent()) return ""
  val geocoder = Geocoder(context, Locale.forLanguageTag(AppLanguage.current))
  val code =
    withTimeoutOrNull(6_000) {
      // From API 33 the lookup reports through a listener. Older levels use the blocking call,
      // which runs on the IO dispatcher.
      if (Build.VERSION.SDK_INT >= 33) {
        suspendCancellableCoroutine { cont ->
          try {
            geocoder.getFromLocation(
              lat,
              lon,
              1,
              object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                  // The isActive check prevents a second resume, which would throw, when a late
                  // callback arrives after cancellation or after the catch below.
                  if (cont.isActive) cont.resume(addresses.firstOrNull()?.countryCode.orEmpty())
                }

                override fun onError(errorMessage: String?) {
                  if (cont.isActive) cont.resume("")
                }
              },
            )
          } catch (_: Exception) {
            // The listener call can throw before any callback arrives. Without this resume, the
            // coroutine would wait until the timeout.
            if (cont.isActive) cont.resume("")
          }
        }
      } else {
        @Suppress("DEPRECATION")
        withContext(Dispatchers.IO) {
          val address =
            runCatching { geocoder.getFromLocation(lat, lon, 1)?.firstOrNull() }.getOrNull()
          address?.countryCode ?: ""
        }
      }
    }
  // A timeout yields null, so it also ends as "". Lowercase codes are upper-cased ("de" becomes
  // "DE"), and anything that is not exactly two letters becomes "".
  return code.orEmpty().uppercase().takeIf { it.matches(Regex("[A-Z]{2}")) }.orEmpty()
}

/**
 * Horizontal strip of saved places, each a compact tile that opens that place
 * on tap. Hidden when nothing is saved, so it costs no space until the feature
 * is used.
 */
@Composable
internal fun SavedPlacesRow(state: WeatherState, select: (Place) -> Unit) {
  if (state.saved.isEmpty()) return
  val units = LocalWeatherUnits.current
  LazyRow(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Keys must be unique among the saved entries. Keying by place keeps each tile's identity when
    // the list changes.
    items(state.saved, key = { it.place.key }) { entry ->
      SavedPlaceCard(
        entry = entry,
        active = entry.place.key == state.place.key,
        units = units,
        forecast = state.savedForecasts[entry.place.key],
        onClick = { select(entry.place) },
        modifier = Modifier.width(148.dp),
      )
    }
  }
}

/**
 * Saves or removes the open place. Filled star while this place is in the saved
 * list, outline otherwise. Saving is capped at 12 places.
 */
@Composable
internal fun SavePlaceButton(state: WeatherState, toggle: (Place) -> Unit) {
  val pinned = state.saved.any { it.place.key == state.place.key }
  FilledTonalIconButton(
    onClick = { toggle(state.place) },
    // Unpinning is never blocked; only pinning a *new* place is capped at 12.
    enabled = pinned || state.saved.size < 12,
  ) {
    val label = if (pinned) w("Stadt aus Favoriten entfernen", "Remove saved city") else w("Stadt speichern", "Save city")
    Icon(
      imageVector = if (pinned) Icons.Rounded.Star else Icons.Rounded.StarBorder,
      contentDescription = label,
    )
  }
}

/**
 * Sunrise–sunset daylight bar. Progress runs 0→1 between sunrise and sunset
 * from the current time. Hidden without valid sun times; labels carry the
 * exact times.
 */
@Composable
internal fun Daylight(sunrise: Long, sunset: Long, zone: String) {
  // Rejects missing times and sunset not after sunrise, which also prevents dividing by zero
  // below.
  if (sunrise <= 0L || sunset <= sunrise) return
  val units = LocalWeatherUnits.current
  // For example, sunrise 1000, sunset 5000 and now 3000 give 0.5. Before sunrise the value is
  // negative and clamps to 0, and after sunset it clamps to 1.
  val progress = ((Instant.now().epochSecond - sunrise).toDouble() / (sunset - sunrise)).toFloat().coerceIn(0f, 1f)
  Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Rounded.WbSunny, contentDescription = null, modifier = Modifier.size(18.dp), tint = weatherWarning)
      Text(w("Tageslicht", "Daylight"), style = MaterialTheme.typography.titleMedium)
    }
    LinearProgressIndicator(
      progress = { progress },
      modifier = Modifier.fillMaxWidth(),
      color = weatherWarning,
    )
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
      Text(w("Aufgang ", "Rise ") + time(sunrise, zone, twelveHour = units.twelveHour), style = MaterialTheme.typography.bodySmall)
      Text(w("Untergang ", "Set ") + time(sunset, zone, twelveHour = units.twelveHour), style = MaterialTheme.typography.bodySmall)
    }
  }
}

/**
 * The forecast slice that falls on a given calendar day (epoch-second → date in
 * [zone], UTC if the zone is invalid), keeping the input order.
 */
internal fun hoursOnDay(hours: List<ForecastHour>, day: Long, zone: String): List<ForecastHour> {
  // An unparseable zone falls back to UTC instead of throwing.
  val tz = runCatching { ZoneId.of(zone) }.getOrDefault(ZoneId.of("UTC"))
  val d = Instant.ofEpochSecond(day).atZone(tz).toLocalDate()
  // Matches by local date in that zone, so any second within the target day selects the same
  // hours.
  return hours.filter { Instant.ofEpochSecond(it.epoch).atZone(tz).toLocalDate() == d }
}
