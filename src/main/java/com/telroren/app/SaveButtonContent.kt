/*
 * Renders the save button for a place being edited and stores an edited copy of it in a coroutine.
 * A click copies the place JSON, overwrites the trimmed label, lat and lon, and blanks "country"
 * when the coordinates changed. busyState disables the button while the job runs. Success clears
 * editingState, sets a status message and calls onImported, while failure sets only an error
 * status.
 */
package com.telroren.app

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class SaveButtonContent(
    private val valid: Boolean,
    private val place: JSONObject,
    private val lat: Double?,
    private val lon: Double?,
    private val scope: CoroutineScope,
    private val places: List<JSONObject>?,
    private val id: String?,
    private val context: Context,
    private val onImported: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val editingState: MutableState<JSONObject?>,
    private val statusState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only when not busy, the name is non-blank and valid is true. A
        // name of "  " disables it.
        Button(
            onClick = {
                val saved = JSONObject(place.toString()).put("label", nameState.value.trim()).put("lat", lat).put("lon", lon)
                // Changed coordinates no longer match the stored country
                if (lat != place.getDouble("lat") || lon != place.getDouble("lon")) saved.put("country", "")
                busyState.value = true
                scope.launch {
                    try {
                        // A non-null places or a non-null id routes to the shared "save" call.
                        // With places null but id set, the save is still shared.
                        if (places != null || id != null) sharedPlaceCall(context, "save", id, saved)
                        else suiteImportPlace(context, saved)
                        // These steps run only when the call returns without throwing, so a failed
                        // save keeps the edit form open.
                        editingState.value = null
                        statusState.value = suiteText("Ort gespeichert.", "Place saved.")
                        onImported()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than being reported as a failed save.
                        throw e
                    } catch (_: Exception) {
                        statusState.value = suiteText("Ort konnte nicht gespeichert werden.", "Could not save the place.")
                    } finally {
                        // Runs after success, failure and cancellation alike, so the button is
                        // always re-enabled.
                        busyState.value = false
                    }
                }
            },
            enabled = !busyState.value && nameState.value.isNotBlank() && valid,
            content = { SaveButtonLabel(places)(this) }
        )
    }
}
