/*
 * Builds the settings screen as one scrolling column of cards: language, shared places, updates,
 * units, per-place warning notifications, the server address and data sources. Settings changes go
 * through WeatherViewModel (save for settings, warningMinimum for thresholds), while the language
 * chips also persist and apply the language directly. Choosing a warning threshold above zero
 * starts the background check, after the notification permission prompt on Android 13 and later.
 * placeSelected turns a shared-place row into a Place, looking up a missing country, before
 * selecting it.
 */
package com.telroren.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telroren.app.i18n.AppLanguage
import com.telroren.app.updates.UpdatePanel
import com.telroren.app.updates.UpdateState
import com.telroren.app.updates.UpdateViewModel
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(s: WeatherSettings, vm: WeatherViewModel, u: UpdateState, updater: UpdateViewModel, onSharedForecast: () -> Unit = {}) {
    val context = LocalContext.current
    // Collected with the lifecycle, so the saved-place list stops updating while the screen is not
    // started.
    val state by vm.state.collectAsStateWithLifecycle()
    // Reschedule background warning checks once the permission prompt returns
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Runs whether the permission was granted or refused, because schedule only checks whether
        // any saved place has a minimum above 0.
        WeatherBackground.schedule(context)
    }
    // Draft text of the server field. It is keyed on the saved server, so it resets to the stored
    // value when that changes and otherwise keeps unsaved edits.
    val endpoint = remember(s.server) { mutableStateOf(s.server) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(w("Einstellungen", "Settings"), style = MaterialTheme.typography.headlineLarge)
        CardBlock(w("Sprache", "Language")) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A chip is selected when AppLanguage.current equals its code. A tap persists the
                // code first, then applies it to the hosting Activity, and ends with a refresh.
                listOf("de" to "Deutsch", "en" to "English").forEach { (value, label) ->
                    FilterChip(AppLanguage.current == value, { AppLanguage.persist(context, value); AppLanguage.apply(context as Activity, value); vm.refresh() }, label = { Text(label) })
                }
            }
        }
        CardBlock(w("Gemeinsame Orte", "Shared places")) {
            // placeSelected suspends, so it runs in a scope tied to this composition, and leaving
            // the screen cancels a pick still in progress.
            val scope = rememberCoroutineScope()
            SuitePlacesPanel({ row -> scope.launch { placeSelected(row, vm, onSharedForecast, context) } }, { vm.reloadSavedPlaces() })
        }
        CardBlock("Updates") { UpdatePanel(s, u, updater, vm::save) }
        // Each DisplayOptions row maps one Boolean setting, with the first label meaning false.
        // For example, tapping "m/s" saves a copy with metersPerSecond = true and every other
        // field unchanged.
        CardBlock(w("Einheiten", "Units")) { DisplayOptions("°C", "°F", s.units.fahrenheit) { vm.save(s.copy(units = s.units.copy(fahrenheit = it))) }; DisplayOptions("km/h", "m/s", s.units.metersPerSecond) { vm.save(s.copy(units = s.units.copy(metersPerSecond = it))) }; DisplayOptions(w("24 Stunden", "24-hour"), w("12 Stunden", "12-hour"), s.units.twelveHour) { vm.save(s.copy(units = s.units.copy(twelveHour = it))) } }
        CardBlock(w("Warnbenachrichtigungen", "Warning notifications")) {
            Text(w("Für gespeicherte Orte mit amtlicher Warnfläche. Android prüft den Feed im Hintergrund etwa alle 30 Minuten.", "For saved locations with official warning geometry. Android checks the feed in the background about every 30 minutes."), style = MaterialTheme.typography.bodySmall)
            // With no saved places, only this hint shows below the explanation.
            if (state.saved.isEmpty()) Text(w("Speichere zuerst eine Stadt im Wetter-Tab.", "Save a city in the Weather tab first."))
            state.saved.forEach { place ->
                Text(place.place.name, style = MaterialTheme.typography.titleMedium)
                // The numbers are minimum warning levels. The background check announces a warning
                // whose level is at least the minimum, so 3 covers levels 3 and up, and 0 turns
                // the place off.
                val options = listOf(0 to w("Aus", "Off"), 2 to w("Ab Gelb", "Yellow+"), 3 to w("Ab Orange", "Orange+"), 4 to w("Rot", "Red"))
                // One menu flag per place, keyed on the place key, so the menus don't share open
                // state.
                var placeMenu by remember(place.place.key) { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    // A saved minimum that isn't in the list, such as 1, is shown as Orange+.
                    OutlinedButton(onClick = { placeMenu = true }) { Text(options.firstOrNull { it.first == place.minimumWarning }?.second ?: w("Ab Orange", "Orange+")) }
                    DropdownMenu(placeMenu, { placeMenu = false }) {
                        // The minimum is saved first. Only a level above 0 then leads to
                        // scheduling: through the permission prompt on API 33 (TIRAMISU) and
                        // later, or directly on older versions.
                        options.forEach { option -> DropdownMenuItem(text = { Text(option.second) }, onClick = { placeMenu = false; vm.warningMinimum(place.place, option.first); if (option.first > 0) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) else WeatherBackground.schedule(context) } }) }
                    }
                }
            }
        }
        // OK is enabled only when validEndpoint accepts the raw text. Trailing slashes are cut and
        // one is added back, so "host//" and "host" both become "host/". The result goes into the
        // first two WeatherSettings fields.
        CardBlock("Server") { OutlinedTextField(endpoint.value, { endpoint.value = it }, label = { Text("Server") }, singleLine = true, modifier = Modifier.fillMaxWidth()); Button({ vm.save(s.copy(endpoint.value.trimEnd('/') + "/", endpoint.value.trimEnd('/') + "/")) }, enabled = WeatherPreferences.validEndpoint(endpoint.value), colors = ButtonDefaults.buttonColors(containerColor = violet, contentColor = brandBackground)) { Text("OK") } }
        CardBlock(w("Datenquellen", "Data sources")) {
            // Each label opens its page in another app through ACTION_VIEW.
            listOf("Open-Meteo" to "https://open-meteo.com/", "CAMS" to "https://atmosphere.copernicus.eu/", "RainViewer" to "https://www.rainviewer.com/", "MeteoAlarm" to "https://www.meteoalarm.org/", "© OpenStreetMap · OpenFreeMap" to "https://www.openstreetmap.org/copyright").forEach { (label, url) ->
                TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text(label) }
            }
            Text(
                w(
                    "Vorhersagen sind Modelldaten. Radar zeigt vergangene Messungen; fehlende Abdeckung bedeutet nicht regenfrei.",
                    "Forecasts are model data. Radar shows past observations; missing coverage does not mean no rain.",
                ), style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Two exclusive chips for one Boolean: the first is selected while secondSelected is false, and
 * each chip reports the value it stands for.
 */
@Composable private fun DisplayOptions(firstLabel: String, secondLabel: String, secondSelected: Boolean, onChange: (Boolean) -> Unit) { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChip(!secondSelected, { onChange(false) }, label = { Text(firstLabel) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = violet, selectedLabelColor = brandBackground)); FilterChip(secondSelected, { onChange(true) }, label = { Text(secondLabel) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = violet, selectedLabelColor = brandBackground)) } }

/**
 * Turns a shared-place row into a Place and selects it. lat, lon and label must be present,
 * because the get calls throw otherwise.
 */
suspend fun placeSelected(row: org.json.JSONObject, vm: WeatherViewModel, onShown: () -> Unit, context: android.content.Context) {
    val lat = row.getDouble("lat"); val lon = row.getDouble("lon")
    // A shared place may carry no country; the warning feed needs one, so it is looked up.
    vm.select(Place(row.getString("label"), lat, lon, row.optString("country").ifBlank { countryAt(context, lat, lon) }))
    // Called only after select has returned, so the caller switches screens with the new place
    // already chosen.
    onShown()
}
