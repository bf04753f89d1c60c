/*
 * Lets the user bring places from the suite's apps into this app and edit or delete the places in
 * the shared list. Another app's SuitePlacesActivity returns a "suite.place" JSON string,
 * suitePoint checks it, and a dialog lets the user rename it before suiteImportPlace stores it.
 * Shared places carry an "id", and their edits and deletes go through sharedPlaceCall. Both
 * dialogs share the busy flag, so neither can be dismissed or submitted again while a save or
 * delete runs, and every successful change emits on suitePlaceChanges.
 */
package com.telroren.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Pairs of package name and display label; each entry gets a button that starts
 * "$pkg.SuitePlacesActivity" in that package, including this app's own package.
 */
val suiteApps = listOf(
    "com.spoopymaps.app" to "SpoopyMaps",
    "com.spoopycal.app" to "SpoopyCal",
    "com.telroren.app" to "TelroRen",
)
/**
 * German only when the default locale's language is "de"; every other locale gets English. The
 * locale is read on each call.
 */
fun suiteText(de: String, en: String) = if (Locale.getDefault().language == "de") de else en

// Validates a place handed over by another suite app; null when it is malformed or out of range.
fun suitePoint(raw: String?) = runCatching {
    // A null or over-long input fails here, and runCatching turns that failure, like any parse
    // error below, into a null result.
    require(raw != null && raw.length <= 2_500)
    JSONObject(raw).let { p ->
        val lat = p.getDouble("lat"); val lon = p.getDouble("lon")
        // The label is trimmed, then cut to 120 characters, so a label of only spaces ends up
        // blank and is rejected on the next line.
        val label = p.getString("label").trim().take(120)
        // For example, lat 91.0 or a missing "lon" makes the whole call return null instead of a
        // clamped point.
        require(lat.isFinite() && lat in -90.0..90.0 && lon.isFinite() && lon in -180.0..180.0 && label.isNotBlank())
        // A fresh object keeps only four keys, so any "id" in the input is dropped and the dialog
        // treats the point as an import. The country survives only as exactly two capital letters,
        // so "de" becomes "".
        JSONObject().put("lat", lat).put("lon", lon).put("label", label)
            .put("country", p.optString("country").takeIf { it.matches(Regex("[A-Z]{2}")) } ?: "")
    }
}.getOrNull()
/**
 * When onPick is null, labels show as plain text. Otherwise tapping a label hands its JSON to
 * onPick. onDone runs after each successful save.
 */
@Composable fun SuitePlacesPanel(onPick: ((JSONObject) -> Unit)? = null, onDone: () -> Unit = {}) {
    val c = androidx.compose.ui.platform.LocalContext.current; val scope = androidx.compose.runtime.rememberCoroutineScope()
    // picked drives the save or edit dialog and removing drives the delete dialog; both are null
    // while no dialog is open.
    val places = rememberSharedPlaces(); var picked by remember { mutableStateOf<JSONObject?>(null) }; var removing by remember { mutableStateOf<JSONObject?>(null) }
    var label by remember { mutableStateOf("") }; var lat by remember { mutableStateOf("") }; var lon by remember { mutableStateOf("") }; var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A valid point opens the save dialog with its label filled in. A point that fails suitePoint
    // sets an error status, and a result that is not RESULT_OK is ignored.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == android.app.Activity.RESULT_OK) suitePoint(data?.getStringExtra("suite.place"))?.let { picked = it; label = it.getString("label") } ?: run { status = suiteText("Ungültiger Kartenpunkt.", "Invalid map point.") }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        androidx.compose.material3.Text(suiteText("Gemeinsame Orte", "Shared places"), style = MaterialTheme.typography.titleMedium)
        // Null means the shared list is unavailable, which is different from an empty list.
        if (places == null) androidx.compose.material3.Text(suiteText("Gemeinsame Liste benötigt SpoopyMaps auf diesem Gerät.", "The shared list requires SpoopyMaps on this device."))
        if (places?.isEmpty() == true) androidx.compose.material3.Text(suiteText("Noch keine gemeinsamen Orte.", "No shared places yet."))
        // The menu state is keyed by the place id, so an open menu stays with its place when the
        // list order changes.
        places.orEmpty().forEach { p -> var menu by remember(p.getString("id")) { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.Top) {
                if (onPick != null) androidx.compose.material3.TextButton({ onPick(p) }, modifier = Modifier.weight(1f)) { androidx.compose.material3.Text(p.getString("label")) }
                else androidx.compose.material3.Text(p.getString("label"), Modifier.weight(1f).padding(top = 12.dp))
                Box { androidx.compose.material3.TextButton({ menu = true }) { androidx.compose.material3.Text("⋮") }
                    // Edit copies the coordinates into the text fields. Because a shared place has
                    // an "id", the dialog then opens in edit mode.
                    androidx.compose.material3.DropdownMenu(menu, { menu = false }) { androidx.compose.material3.DropdownMenuItem({ androidx.compose.material3.Text(suiteText("Bearbeiten", "Edit")) }, { menu = false; picked = p; label = p.getString("label"); lat = p.getDouble("lat").toString(); lon = p.getDouble("lon").toString() })
                        androidx.compose.material3.DropdownMenuItem({ androidx.compose.material3.Text(suiteText("Löschen", "Delete")) }, { menu = false; removing = p }) } } }
        }
        // Starting the activity throws when the package is not installed or has no such activity;
        // that is reported in status instead of crashing.
        suiteApps.forEach { (pkg, appLabel) -> androidx.compose.material3.TextButton({ try { launcher.launch(Intent().setClassName(pkg, "$pkg.SuitePlacesActivity")) } catch (e: android.content.ActivityNotFoundException) { status = suiteText("App fehlt oder benötigt ein Update.", "App is missing or needs an update.") } }) { androidx.compose.material3.Text(suiteText("Ort wählen aus", "Choose place from") + " $appLabel") } }
        if (status.isNotBlank()) androidx.compose.material3.Text(status, style = MaterialTheme.typography.bodySmall)
    }
    val p = picked
    if (p != null) {
        // Without an id, the coordinates come from the already-checked point. With an id, they are
        // parsed from the text fields after turning commas into dots, so "48,1" becomes 48.1 and
        // "abc" becomes null.
        val id = p.optString("id").takeIf { it.isNotBlank() }; val la = if (id == null) p.getDouble("lat") else lat.replace(',', '.').toDoubleOrNull(); val lo = if (id == null) p.getDouble("lon") else lon.replace(',', '.').toDoubleOrNull()
        // "Infinity" parses but falls outside the ranges, so it leaves the form invalid just like
        // null does.
        val valid = la != null && lo != null && la in -90.0..90.0 && lo in -180.0..180.0
        // While busy, taps outside the dialog are ignored, so the dialog stays until the call
        // finishes.
        androidx.compose.material3.AlertDialog(onDismissRequest = { if (!busy) picked = null },
            confirmButton = { androidx.compose.material3.TextButton(enabled = valid && !busy, onClick = { busy = true; scope.launch { try {
                // Save is enabled only when valid is true, which guarantees la and lo are non-null
                // here. An import copies the point and replaces only its label.
                val chosen = if (id == null) JSONObject(p.toString()).put("label", label.trim().take(120)) else JSONObject().put("id", id).put("label", label.trim().take(120)).put("lat", la!!).put("lon", lo!!).put("country", p.optString("country").takeIf { it.matches(Regex("[A-Z]{2}")) } ?: "")
                // On failure the catch below sets an error status and the dialog stays open,
                // because picked is cleared only after a successful store.
                if (id == null) suiteImportPlace(c, chosen) else suiteUpdatePlace(c, chosen); suitePlaceChanges.emit(Unit); picked = null; onDone(); status = suiteText(
                    "Ort gespeichert. Zum Aktualisieren in der Zielapp erneut öffnen.",
                    "Place saved. Open the target app again to refresh it.")
            } catch (e: CancellationException) { throw CancellationException() } catch (e: Exception) { status = suiteText("Ort ist ungültig oder konnte nicht importiert werden.", "Place is invalid or could not be imported.") } finally { busy = false } } }) { androidx.compose.material3.Text(suiteText("Speichern", "Save")) } },
            dismissButton = { androidx.compose.material3.TextButton({ picked = null }, enabled = !busy) { androidx.compose.material3.Text(suiteText("Abbrechen", "Cancel")) } },
            title = { androidx.compose.material3.Text(if (id == null) suiteText("Ort speichern", "Save place") else suiteText("Ort bearbeiten", "Edit place")) },
            text = { Column { androidx.compose.material3.OutlinedTextField(label, { label = it.take(120) }, label = { androidx.compose.material3.Text(suiteText("Name", "Name")) })
                // The coordinate fields appear only when editing a shared place, and each is cut
                // to 24 characters.
                if (id != null) { androidx.compose.material3.OutlinedTextField(lat, { lat = it.take(24) }, label = { androidx.compose.material3.Text(suiteText("Breitengrad", "Latitude")) }, singleLine = true)
                    androidx.compose.material3.OutlinedTextField(lon, { lon = it.take(24) }, label = { androidx.compose.material3.Text(suiteText("Längengrad", "Longitude")) }, singleLine = true) }
                if (places != null) androidx.compose.material3.Text(suiteText("Sichtbar in Maps, Cal und Weather auf diesem Gerät.", "Visible in Maps, Cal and Weather on this device.")) } })
    }
    val d = removing
    // The finally block closes this dialog whether the delete succeeded, found nothing or threw.
    if (d != null) androidx.compose.material3.AlertDialog(onDismissRequest = { if (!busy) removing = null },
        confirmButton = { androidx.compose.material3.TextButton(enabled = !busy, onClick = { busy = true; scope.launch { try {
            // A false result means the provider deleted nothing, and only a true result notifies
            // listeners.
            if (suiteRemovePlace(c, d)) { suitePlaceChanges.emit(Unit); status = suiteText("Ort gelöscht.", "Place deleted.") }
            else status = suiteText("Der Ort existiert nicht mehr oder gehört dieser App.", "The place is gone or owned by this app.")
        } catch (e: CancellationException) { throw CancellationException() } catch (e: Exception) { status = suiteText("Der gemeinsame Ort konnte nicht gelöscht werden.", "The shared place could not be deleted.") } finally { removing = null; busy = false } } }) { androidx.compose.material3.Text(suiteText("Löschen", "Delete")) } },
        dismissButton = { androidx.compose.material3.TextButton({ removing = null }, enabled = !busy) { androidx.compose.material3.Text(suiteText("Abbrechen", "Cancel")) } },
        title = { androidx.compose.material3.Text(suiteText("Ort löschen?", "Delete place?")) },
        text = { androidx.compose.material3.Text(d.getString("label")) })
}

/**
 * Turns this app's saved places into the same JSON shape suitePoint produces, with the place name
 * as "label" and no "id".
 */
suspend fun suiteSavedPlaces(c: Context) = WeatherSnapshots(c).saved().map {
    JSONObject().put("lat", it.place.lat).put("lon", it.place.lon).put("country", it.place.country).put("label", it.place.name)
}

/**
 * Stores a picked place locally and schedules background work even when the place was already
 * saved.
 */
suspend fun suiteImportPlace(c: Context, p: JSONObject) {
    val snapshots = WeatherSnapshots(c); val list = snapshots.saved()
    // A blank country is looked up from the coordinates.
    val country = p.optString("country").ifBlank { countryAt(c, p.getDouble("lat"), p.getDouble("lon")) }
    val place = Place(p.getString("label"), p.getDouble("lat"), p.getDouble("lon"), country)
    // A place whose key is already saved is not added twice, but background work is still
    // scheduled.
    if (list.any { it.place.key == place.key }) { WeatherBackground.schedule(c); return }
    snapshots.savePlaces(list + SavedPlace(place)); WeatherBackground.schedule(c)
}

/**
 * Created without replay or buffer, so emit waits for current collectors, and a change emitted
 * while nothing collects is lost.
 */
val suitePlaceChanges = kotlinx.coroutines.flow.MutableSharedFlow<Unit>()

suspend fun suiteUpdatePlace(c: Context, p: JSONObject) {
    // Sends the whole edited object under its id with the "save" action.
    sharedPlaceCall(c, "save", p.getString("id"), p)
}

// False when the provider deleted nothing.
suspend fun suiteRemovePlace(c: Context, p: JSONObject): Boolean =
    sharedPlaceCall(c, "delete", p.getString("id")).getBoolean("deleted")
