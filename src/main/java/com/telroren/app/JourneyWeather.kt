/*
 * Fetches and shows weather for a planned journey of one to eight timed points. validJourneyPoints
 * checks the points, and journeyWeather repeats that check before it asks the weather endpoint,
 * using GET with a query string or POST with a JSON body when a path is given. weatherNumber,
 * outlookClock and weatherLabel turn the returned JSON into short text lines for
 * JourneyWeatherDetails. openJourneyWeather hands a trimmed copy of the points to a separate
 * activity as string extras.
 */
package com.telroren.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

const val WEATHER_URL = "https://203.0.113.10:4441/"
/**
 * Redirects are not followed, and each call is capped at 28 seconds in total.
 */
private val journeyClient = OkHttpClient.Builder().followRedirects(false).callTimeout(28, TimeUnit.SECONDS).build()

/**
 * Returns the parsed array, or null when anything fails, since runCatching catches both the
 * require failures and JSONException.
 */
fun validJourneyPoints(raw: String?) = runCatching {
    require(raw != null && raw.length <= 8000)
    JSONArray(raw).also {
        require(it.length() in 1..8)
        repeat(it.length()) { index ->
            val o = it.getJSONObject(index)
            // A copy of the point is checked with a blank label replaced, so a point without a
            // label still passes; the original object is left unchanged.
            require(suitePoint(JSONObject(o.toString()).apply {
                put("label", o.optString("label").ifBlank { "Place" })
            }.toString()) != null)
            // Every point needs an "at" of epoch milliseconds inside this fixed range.
            require(o.getLong("at") in 946684800000..7258118400000)
        }
    }
}.getOrNull()

/**
 * Throws on invalid points, a failed HTTP status, an oversized body or malformed JSON, so callers
 * must handle exceptions. The lang value is "de" only for a German default locale and "en"
 * otherwise.
 */
suspend fun journeyWeather(points: JSONArray, base: String = WEATHER_URL, path: JSONArray? = null) = withContext(Dispatchers.IO) {
    require(validJourneyPoints(points.toString()) != null)
    val getUrl = base.toHttpUrl().newBuilder().addPathSegment("journey-weather").addQueryParameter("points", points.toString()).addQueryParameter("lang", if (Locale.getDefault().language == "de") "de" else "en").build()
    // With a path, the points, path and lang go in the POST body, and the URL carries no query.
    val request = if (path == null) Request.Builder().url(getUrl) else Request.Builder().url(base.toHttpUrl().newBuilder().addPathSegment("journey-weather").build()).post(JSONObject().put("points", points).put("path", path).put("lang", if (Locale.getDefault().language == "de") "de" else "en").toString().toRequestBody("application/json".toMediaType()))
    // use closes the response even when a check throws.
    journeyClient.newCall(request.build()).execute().use {
        check(it.isSuccessful)
        val source = checkNotNull(it.body).source()
        // Refuse response bodies larger than 2,000,000 bytes
        source.request(2_000_001)
        // Buffering one byte past the limit means any larger body leaves more than 2,000,000 bytes
        // here, which fails the check.
        check(source.buffer.size <= 2_000_000)
        JSONObject(source.readUtf8())
    }
}

/**
 * A null object, a missing key or a non-finite value gives "—". For example, 12.6 with "°C" gives
 * "13°C", and because round goes half to even, 2.5 gives "2".
 */
fun weatherNumber(j: JSONObject?, key: String, suffix: String = "") = j?.optDouble(key)?.takeIf { value -> value.isFinite() }?.let { value -> round(value).toInt() }?.let { "$it$suffix" } ?: "—"
/**
 * An unknown zone id or a format failure gives "—".
 */
fun outlookClock(at: Long, zone: String) = runCatching { Instant.ofEpochMilli(at).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrDefault("—")
/**
 * Checks run in order: null, then "outside_forecast", then any status other than "available". Only
 * an available sample shows its temperature and rain probability.
 */
fun weatherLabel(s: JSONObject?) = when { s == null -> suiteText("Wetter nicht verfügbar", "Weather unavailable"); s.optString("status") == "outside_forecast" -> suiteText("Noch außerhalb der Vorhersage", "Outside the forecast range"); s.optString("status") != "available" -> suiteText("Wetter nicht aktuell verfügbar", "Current weather unavailable"); else -> "${weatherNumber(s, "temperature_2m", "°C")} · ${weatherNumber(s, "precipitation_probability", "% ")}${suiteText("Regen", "rain")}" }

fun openJourneyWeather(c: Context, points: JSONArray, path: JSONArray? = null) {
    // Only lat, lon, at, label and country are copied. A missing lat, lon or at throws
    // JSONException, which the catch below does not handle.
    val copy = JSONArray().apply { repeat(points.length()) { val p = points.getJSONObject(it); put(JSONObject().put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon")).put("at", p.getLong("at")).put("label", p.optString("label")).put("country", p.optString("country"))) } }
    try {
        // When no path is given, the path extra is null.
        c.startActivity(Intent().setClassName("com.telroren.app", "com.telroren.app.JourneyWeatherActivity").putExtra("suite.points", copy.toString()).putExtra("suite.path", path?.toString()))
    } catch (e: ActivityNotFoundException) { Toast.makeText(c, suiteText("TelroRen installieren oder aktualisieren.", "Install or update TelroRen."), Toast.LENGTH_LONG).show() }
}

@Composable
fun JourneyWeatherDetails(data: JSONObject, onClick: (() -> Unit)? = null) {
    val samples = data.optJSONArray("samples"); val warns = data.optJSONArray("warnings")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(suiteText("Wetter unterwegs", "Journey weather"), style = MaterialTheme.typography.titleMedium)
        // Known label codes are translated and any other label is shown as it is. A sample without
        // a zone is formatted in UTC.
        samples?.let { a -> repeat(a.length()) { i -> val s = a.getJSONObject(i); val label = when (s.optString("label")) { "departure" -> suiteText("Abfahrt", "Departure"); "return" -> suiteText("Rückweg", "Return"); "parking" -> suiteText("Ab Parkplatz", "From parking"); "event" -> suiteText("Am Termin", "At the event"); else -> s.optString("label") }; Text("$label · ${outlookClock(s.optLong("at"), s.optString("zone", "UTC"))} · ${weatherLabel(s)}", style = MaterialTheme.typography.bodyMedium) } }
        if (data.has("walkMinutes") && data.optInt("walkMinutes") > 0) Text("${data.optInt("walkMinutes")} min ${suiteText("Fußweg ab Parkplatz", "walk from parking")}", style = MaterialTheme.typography.bodySmall)
        // A missing maxGustKmh counts as 0.0, so the line only appears for gusts of at least 40.
        if (data.optDouble("maxGustKmh", 0.0) >= 40) Text("${suiteText("Böen bis ", "Gusts up to ")}${weatherNumber(data, "maxGustKmh", " km/h")}", color = MaterialTheme.colorScheme.error)
        warns?.let { a -> repeat(a.length()) { i -> val w = a.getJSONObject(i); Text("${if (w.optString("match") == "regional") suiteText("Regional · ", "Regional · ") else ""}${w.optString("headline")}", color = MaterialTheme.colorScheme.error); Text(w.optString("area"), style = MaterialTheme.typography.bodySmall) } }
        // The note appears if any sample's warningsStatus is missing or is anything other than
        // "available".
        if (samples != null && (0 until samples.length()).any { samples.getJSONObject(it).optString("warningsStatus") != "available" }) Text(suiteText("Warngebiete teilweise nicht verfügbar.", "Some warning coverage unavailable."), style = MaterialTheme.typography.bodySmall)
        Text(suiteText("Geschätzte Durchfahrtszeiten · Stundenprognose", "Estimated passage times · Hourly forecast"), style = MaterialTheme.typography.bodySmall)
        if (onClick != null) TextButton(onClick) { Text(suiteText("Weiter zu Wetter", "Continue to weather")) }
    }
}
