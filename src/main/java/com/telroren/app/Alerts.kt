/*
 * Builds the weather-alerts screen from the "warnings" part of the loaded weather data.
 * currentWarningItems drops expired entries and sorts the rest by level, and Alerts splits them by
 * whether containsPlace matches the selected place, then into active, later and undated sections.
 * groupWarnings merges overlapping warnings of the same kind into group cards. The feed's status
 * and fetch time pick an availability notice shown above the list. On layouts at least 680dp wide,
 * a second pane shows the full details of the warning chosen with "Show details", or of the first
 * visible warning if none is chosen.
 */
package com.telroren.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telroren.app.i18n.AppLanguage
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thirty minutes in milliseconds (30 × 60 × 1000 = 1,800,000); a feed fetched longer ago than this
 * is treated as stale by Alerts.
 */
private const val WarningFreshnessMs = 30 * 60 * 1000L

/**
 * Parses an ISO-8601 timestamp that carries an offset such as +01:00. Empty or malformed input
 * yields null instead of throwing, so callers treat an unreadable time the same as a missing one.
 */
fun alertInstant(raw: String): Instant? =
    runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()

/**
 * A null array gives an empty list, and entries that are not objects are skipped. An alert is
 * dropped only when its "expires" parses and is not after now, so an expiry equal to now drops it
 * and a missing expiry keeps it. Sorting by "level" (missing counts as 0) is stable, so equal
 * levels keep feed order.
 */
fun currentWarningItems(items: JSONArray?, now: Instant): List<JSONObject> {
    val alerts = (0 until (items?.length() ?: 0))
        .mapNotNull { items?.optJSONObject(it) }
        .filter { alert ->
            alertInstant(alert.optString("expires"))?.let { it.isAfter(now) } ?: true
        }
    return alerts.sortedByDescending { it.optInt("level", 0) }
}

fun groupWarnings(warnings: List<JSONObject>): List<WarningGroup> {
    val groups = mutableListOf<WarningGroup>()
    // sortedBy places warnings whose onset is missing or unparseable first, because null compares
    // lowest. Each warning then joins the first existing group that fits, or opens a new one.
    warnings.sortedBy { alertInstant(it.optString("onset")) }.forEach { warning ->
        val type = warning.optInt("type")
        val title = warning.optString("headline").trim()
        val start = alertInstant(warning.optString("onset"))
        val end = alertInstant(warning.optString("expires"))
        // A warning joins a group of the same kind only if its period overlaps every warning already in it.
        val group = groups.firstOrNull { group ->
            val sameKind = if (type > 0) {
                group.type == type
            } else {
                group.type == 0 && title.isNotEmpty() && group.title.equals(title, ignoreCase = true)
            }
            // A warning without both times, or whose start is not before its end, never joins and
            // always gets its own group. The overlap test is strict, so touching periods do not
            // overlap. Example: a group holds 10:00–14:00, and 13:00–18:00 joins it. Then
            // 15:00–20:00 overlaps the second but not the first, so it opens a new group.
            sameKind && start != null && end != null && start < end && group.warnings.all { other ->
                val otherStart = alertInstant(other.optString("onset"))
                val otherEnd = alertInstant(other.optString("expires"))
                otherStart != null && otherEnd != null && otherStart < otherEnd &&
                    start < otherEnd && otherStart < end
            }
        }
        if (group == null) {
            // The new group keeps this first warning's type and trimmed headline, and later
            // warnings are matched against them.
            groups.add(WarningGroup(type, title, mutableListOf(warning)))
        } else {
            group.warnings.add(warning)
        }
    }
    // The stable sort keeps onset order among groups with equal highestLevel.
    return groups.sortedByDescending { it.highestLevel }
}

/**
 * Pattern example shape: weekday, day.month., time and zone name, with a 12-hour clock plus AM/PM
 * when the unit settings ask for it. It reads LocalWeatherUnits, so it must be called from
 * composition.
 */
@Composable
private fun warningTime(instant: Instant, zone: ZoneId, locale: Locale): String {
    val units = LocalWeatherUnits.current
    val pattern = if (units.twelveHour) "EEE, dd.MM. h:mm a z" else "EEE, dd.MM. HH:mm z"
    return DateTimeFormatter.ofPattern(pattern, locale).withZone(zone).format(instant)
}

@Composable
fun Alerts(state: WeatherState, onMap: (JSONObject) -> Unit = {}) {
    val feed = state.data?.optJSONObject("warnings")
    val regions = feed?.optJSONObject("regions")
    val status = feed?.optString("status")
    val now = Instant.now()
    // Uses the feed's own fetchedAt when it is positive, otherwise the top-level fetchedAt. The
    // final 0L applies only when data itself is null, because optLong already returns 0 for a
    // missing key.
    val feedFetchedAt = feed?.optLong("fetchedAt")?.takeIf { it > 0 }
        ?: state.data?.optLong("fetchedAt")
        ?: 0L
    // The age must fall between −60,000 and 1,800,000 ms inclusive; the small negative allowance
    // covers a fetch time slightly ahead of the device clock. Example: a fetch 31 minutes ago is
    // 1,860,000 ms old, so it is not fresh. A fetch time of 0 is never fresh.
    val freshWarnings =
        feedFetchedAt > 0 && (now.toEpochMilli() - feedFetchedAt) in -60_000..WarningFreshnessMs
    val items = feed?.optJSONArray("items")
    val visibleWarnings = currentWarningItems(items, now)
    val locale = Locale.forLanguageTag(AppLanguage.current)
    // Only a two-letter country code is used. The "und-XX" tag lets Locale give the country's
    // display name in the app language.
    val countryCode = state.place.country.takeIf { it.length == 2 }
    val countryName = countryCode?.let { Locale.forLanguageTag("und-$it").getDisplayCountry(locale) }
    // An empty or invalid timezone makes ZoneId.of throw, so the device zone is used instead.
    val zone = runCatching { ZoneId.of(state.data?.optJSONObject("forecast")?.optString("timezone").orEmpty()) }
        .getOrDefault(ZoneId.systemDefault())

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 680.dp
        // Keyed on the feed object and place key, so a selection made for another fetch or place
        // is cleared.
        var selectedWarning by remember(feed, state.place.key) { mutableStateOf<JSONObject?>(null) }

        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(w("Wetterwarnungen", "Weather alerts"), style = MaterialTheme.typography.headlineLarge)
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        if (countryName == null) "MeteoAlarm" else w(
                            "MeteoAlarm · Länderfeed $countryName",
                            "MeteoAlarm · $countryName feed"
                        ),
                        style = MaterialTheme.typography.titleMedium,
                        color = brandLilac
                    )
                    Text(
                        w("Gewählter Ort: ${state.place.name}", "Selected location: ${state.place.name}"),
                        style = MaterialTheme.typography.bodySmall,
                        color = brandMuted
                    )
                    Text(
                        w(
                            "Ob eine Warnung für deinen Ort gilt, siehst du am angegebenen Warngebiet.",
                            "Check each warning’s listed area to see whether it applies to your location."
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = brandMuted
                    )
                    // The feed time is shown only for "available" or "stale" status, in the
                    // warning colour unless the feed is both available and fresh.
                    if (feedFetchedAt > 0 && status in setOf("available", "stale")) {
                        Text(
                            w("Feedstand ", "Feed checked ") + warningTime(Instant.ofEpochMilli(feedFetchedAt), zone, locale),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (freshWarnings && status == "available") brandMuted else weatherWarning
                        )
                    }
                }

                // Order matters: unsupported, then loading with no data yet, then stale. The stale
                // branch reads as "stale", or "available" and not fresh, because && binds tighter
                // than ||. A null result shows no notice card.
                val availabilityNotice = when {
                    status == "unsupported" -> w(
                        "Für diesen Ort ist kein Warnfeed verfügbar. Wähle einen Ort über die Suche.",
                        "No warning feed is available for this location. Select a city using search."
                    )
                    state.data == null && state.loading -> w("Warnfeed wird geladen …", "Loading warning feed…")
                    status == "stale" || status == "available" && !freshWarnings -> if (visibleWarnings.isEmpty()) {
                        w(
                            "Der Warnfeed ist veraltet. Der aktuelle Warnstatus ist unbekannt.",
                            "The warning feed is stale. Current alert status is unknown."
                        )
                    } else {
                        w(
                            "Der Warnfeed ist veraltet. Die folgenden Meldungen stammen aus dem Cache.",
                            "The warning feed is stale. The alerts below are cached."
                        )
                    }
                    // An available feed counts as read if its items array is empty or holds at
                    // least one object. An array of only non-objects, a missing array or an
                    // unknown status falls to "unavailable". If nothing survives the expiry
                    // filter, the notice says no alerts are valid.
                    status == "available" && items != null &&
                        (items.length() == 0 || (0 until items.length()).any { items.optJSONObject(it) != null }) ->
                        if (visibleWarnings.isEmpty()) {
                            w(
                                "Der aktuelle Länderfeed enthält keine gültigen Warnungen.",
                                "The current country feed lists no valid alerts."
                            )
                        } else {
                            null
                        }
                    else -> w(
                        "Der Warnfeed ist derzeit nicht verfügbar. Der aktuelle Warnstatus ist unbekannt.",
                        "The warning feed is unavailable. Current alert status is unknown."
                    )
                }
                availabilityNotice?.let {
                    CardBlock("") { Text(it) }
                }

                // The split is recomputed only when the warnings, the regions or the place change.
                val (location, other) = remember(visibleWarnings, regions, state.place.key) {
                    visibleWarnings.partition { warning -> containsPlace(warning, state.place, regions) }
                }
                listOf(
                    w("Für deinen Ort", "For your location") to location,
                    w("Weitere Warnungen im Land", "Other warnings in the country") to other
                ).forEach { (title, warnings) ->
                    if (warnings.isEmpty()) return@forEach
                    Text(title, style = MaterialTheme.typography.titleLarge)
                    // An onset strictly after now means "starts later". An onset at or before now
                    // is active, and a missing or unparseable onset goes to "start time unknown".
                    // Each subsection is grouped on its own, so one group never mixes active and
                    // future warnings.
                    val (dated, undated) = warnings.partition { alertInstant(it.optString("onset")) != null }
                    val (future, active) = dated.partition {
                        alertInstant(it.optString("onset"))?.isAfter(now) == true
                    }
                    listOf(
                        w("Aktiv", "Active") to active,
                        w("Beginnt später", "Starts later") to future,
                        w("Beginn unbekannt", "Start time unknown") to undated
                    ).forEach { (subtitle, warnings) ->
                        if (warnings.isEmpty()) return@forEach
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.labelLarge,
                            color = brandMuted
                        )
                        groupWarnings(warnings).forEach { group ->
                            key(countryName, group.type, group.warnings.map { it.toString() }) {
                                // On wide layouts cards get a callback that selects the warning
                                // for the right pane. On narrow ones it is null, so AlertDetails
                                // renders everything inline.
                                val clickSelected = if (wide) ({ warning: JSONObject -> selectedWarning = warning }) else null
                                if (group.warnings.size == 1) {
                                    AlertCard(group.warnings.first(), now, zone, locale, regions, onMap, clickSelected)
                                } else {
                                    WarningGroupCard(group, now, zone, locale, regions, onMap, clickSelected)
                                }
                            }
                        }
                    }
                }
            }
            if (wide) {
                VerticalDivider(color = brandBorder)
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Until the user picks one, the pane shows the first visible warning, the
                    // highest level after currentWarningItems' sort. It is drawn without a
                    // callback, so the full details appear.
                    val selected = selectedWarning ?: visibleWarnings.firstOrNull()
                    if (selected != null) {
                        AlertCard(selected, now, zone, locale, regions, onMap)
                    } else {
                        Text(
                            w("Keine Meldung ausgewählt.", "No alert selected."),
                            color = brandMuted
                        )
                    }
                }
            }
        }
    }
}

/**
 * Known type numbers map to fixed titles; 11 and unlisted values fall through. The fallback is the
 * group's stored headline, or a generic title when that is blank.
 */
private fun warningTitle(group: WarningGroup): String = when (group.type) {
    1 -> w("Wind", "Wind")
    2 -> w("Schnee und Glätte", "Snow and ice")
    3 -> w("Gewitter", "Thunderstorms")
    4 -> w("Nebel", "Fog")
    5 -> w("Hitze", "High temperatures")
    6 -> w("Kälte", "Low temperatures")
    7 -> w("Küstengefahr", "Coastal hazards")
    8 -> w("Waldbrand", "Forest fires")
    9 -> w("Lawinen", "Avalanches")
    10 -> w("Regen", "Rain")
    12 -> w("Hochwasser", "Flooding")
    13 -> w("Regen und Hochwasser", "Rain and flooding")
    14 -> w("Gefahr auf See", "Marine hazards")
    15 -> w("Trockenheit", "Drought")
    else -> group.title.ifBlank { w("Wetterwarnungen", "Weather alerts") }
}

/**
 * Level 4, 3 and 2 get their own label and colour. Any other value, including a missing level read
 * as 0, shows "unknown severity" in lilac.
 */
private fun warningLevel(level: Int): Pair<String, Color> = when (level) {
    4 -> w("Extrem", "Extreme") to Color(0xFFFF858F)
    3 -> w("Schwer", "Severe") to Color(0xFFFFAA71)
    2 -> w("Moderat", "Moderate") to weatherWarning
    else -> w("Warnstufe unbekannt", "Unknown severity") to brandLilac
}

@Composable
private fun WarningGroupCard(
    group: WarningGroup,
    now: Instant,
    zone: ZoneId,
    locale: Locale,
    regions: JSONObject?,
    onMap: (JSONObject) -> Unit,
    clickSelected: ((JSONObject) -> Unit)?
) {
    // rememberSaveable keeps the expanded flag across configuration changes. The key() around each
    // group in Alerts keeps it per group.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val (level, color) = warningLevel(group.highestLevel)
    // The time range runs from the earliest parsed onset to the latest parsed expiry among
    // members. It is shown only when at least one of each parsed.
    val times = group.warnings.mapNotNull { alertInstant(it.optString("onset")) }
    val expiry = group.warnings.mapNotNull { alertInstant(it.optString("expires")) }.maxOrNull()
    val areaCount = group.areas.size
    // The area suffix appears only when every member has a non-empty "areas" array. Example: three
    // areas give " · 3 warning areas", and one gives the singular form.
    val everyWarningHasAreas = group.warnings.all { (it.optJSONArray("areas")?.length() ?: 0) > 0 }
    val areaText = if (areaCount <= 0 || !everyWarningHasAreas) "" else if (areaCount == 1) {
        w(" · 1 Warngebiet", " · 1 warning area")
    } else {
        w(" · $areaCount Warngebiete", " · $areaCount warning areas")
    }
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(20.dp),
        brandSurface,
        border = BorderStroke(1.dp, color.copy(alpha = 0.44f))
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(warningTitle(group), style = MaterialTheme.typography.titleLarge)
            Text(
                w("Höchste Warnstufe: $level", "Highest severity: $level"),
                color = color,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                "${w("${group.warnings.size} Meldungen", "${group.warnings.size} alerts")}$areaText",
                color = brandMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            if (times.isNotEmpty() && expiry != null) {
                Text(
                    "${warningTime(times.min(), zone, locale)} – ${warningTime(expiry, zone, locale)}",
                    color = brandMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) w("Meldungen ausblenden", "Hide alerts") else w("Meldungen anzeigen", "Show alerts"))
            }
            if (expanded) {
                // Expanded members are listed from highest to lowest level, each preceded by a
                // divider.
                group.warnings.sortedByDescending { it.optInt("level") }.forEach { warning ->
                    HorizontalDivider(color = brandBorder)
                    AlertDetails(warning, now, zone, locale, regions, onMap, clickSelected)
                }
            }
        }
    }
}

@Composable
private fun AlertCard(
    alert: JSONObject,
    now: Instant,
    zone: ZoneId,
    locale: Locale,
    regions: JSONObject?,
    onMap: (JSONObject) -> Unit,
    clickSelected: ((JSONObject) -> Unit)? = null
) {
    // Only the colour is used: the card border is the level colour at 44% alpha.
    val (_, color) = warningLevel(alert.optInt("level"))
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(20.dp),
        brandSurface,
        border = BorderStroke(1.dp, color.copy(alpha = 0.44f))
    ) {
        Column(Modifier.padding(16.dp)) {
            AlertDetails(alert, now, zone, locale, regions, onMap, clickSelected)
        }
    }
}

@Composable
private fun AlertDetails(
    alert: JSONObject,
    now: Instant,
    zone: ZoneId,
    locale: Locale,
    regions: JSONObject?,
    onMap: (JSONObject) -> Unit,
    clickSelected: ((JSONObject) -> Unit)?
) {
    val (level, color) = warningLevel(alert.optInt("level"))
    val started = alertInstant(alert.optString("onset"))
    val end = alertInstant(alert.optString("expires"))
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.WarningAmber, contentDescription = null, Modifier.size(18.dp), tint = color)
            Text(level, color = color, style = MaterialTheme.typography.labelLarge)
        }
        Text(
            alert.optString("headline").ifBlank { w("Wetterwarnung", "Weather warning") },
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            w(
                "Warngebiet: ${alert.optString("area").ifBlank { "Nicht angegeben" }}",
                "Warning area: ${alert.optString("area").ifBlank { "Unspecified" }}"
            ),
            style = MaterialTheme.typography.titleSmall
        )
        if (started != null) {
            // "Starts" for an onset still in the future, "Since" once it has passed.
            val label = if (started.isAfter(now)) w("Beginnt ", "Starts ") else w("Seit ", "Since ")
            Text(label + warningTime(started, zone, locale), color = brandMuted, style = MaterialTheme.typography.bodySmall)
        }
        if (alert.optBoolean("updated")) {
            val changes = alert.optJSONArray("changes")
            // Only "level", "time" and "area" are recognised, and other entries are dropped.
            // Example: ["level","other"] renders "Updated · severity", while an empty or missing
            // array renders just "Updated".
            val changedFields = (0 until (changes?.length() ?: 0)).mapNotNull { index ->
                when (changes?.optString(index)) {
                    "level" -> w("Warnstufe", "severity")
                    "time" -> w("Zeitraum", "time")
                    "area" -> w("Warngebiet", "area")
                    else -> null
                }
            }
            val changed = w("Aktualisiert", "Updated") + if (changedFields.isEmpty()) {
                ""
            } else {
                " · " + changedFields.joinToString()
            }
            Text(changed, color = brandLilac, style = MaterialTheme.typography.labelLarge)
        }
        // In the wide list only the summary and this button appear. Instructions, map, validity,
        // description, issuer and link render only when clickSelected is null, in the right pane
        // or on narrow layouts.
        if (clickSelected != null) {
            TextButton(onClick = { clickSelected(alert) }) {
                Text(w("Details anzeigen", "Show details"), maxLines = 1)
            }
        } else {
        alert.optString("instruction").takeIf { it.isNotBlank() }?.let {
            Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.12f)) {
                Column(
                    Modifier.fillMaxWidth().padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        w("Amtlicher Handlungshinweis", "Official instructions"),
                        color = color,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(it)
                }
            }
        }
        // The map button is offered only when warningPolygons finds polygons for this alert in the
        // regions data.
        if (warningPolygons(alert, regions).isNotEmpty()) {
            TextButton(onClick = { onMap(alert) }) {
                Text(w("Karte anzeigen", "Show map"), maxLines = 1)
            }
        }
        Text(
            if (end == null) w("Ende nicht angegeben", "End time unavailable")
            else w("Gültig bis ", "Valid until ") + warningTime(end, zone, locale),
            color = brandMuted,
            style = MaterialTheme.typography.bodySmall
        )
        alert.optString("description").takeIf { it.isNotBlank() }?.let { Text(it) }
        alert.optString("issuer").takeIf { it.isNotBlank() }?.let {
            Text(it, color = brandMuted, style = MaterialTheme.typography.bodySmall)
        }
        // The link button needs an https URI with a non-blank host. Otherwise the early return
        // ends this function, and since the button is the last element nothing else is skipped.
        val uri = Uri.parse(alert.optString("web"))
        if (uri.scheme != "https") return
        val expectedHost = uri.host.orEmpty()
        if (expectedHost.isBlank()) return
        TextButton(
            onClick = remember(context, uri) {
                {
                    // If no installed app can open the link, the exception is caught and the tap
                    // simply does nothing.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            },
        ) {
            Text(w("Mehr Informationen", "More information"), maxLines = 1)
        }
        }
    }
}
