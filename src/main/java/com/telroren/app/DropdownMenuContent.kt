/*
 * Supplies the two entries of a per-place dropdown menu, edit and remove, with German and English
 * label pairs passed to suiteText. Neither entry changes the place itself. Each one closes the
 * menu by clearing menuState and hands the place to caller-owned state so the surrounding UI can
 * react.
 */
package com.telroren.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DropdownMenuContent(
    private val menuState: MutableState<Boolean>,
    private val place: JSONObject,
    private val editingState: MutableState<JSONObject?>,
    private val nameState: MutableState<String>,
    private val latitudeState: MutableState<String>,
    private val longitudeState: MutableState<String>,
    private val removingState: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Edit fills the form from the place's "label", "lat" and "lon" entries. getString and
        // getDouble throw if a key is missing. A latitude of 48.0 becomes the text "48.0".
        DropdownMenuItem(
            text = {
                Text(suiteText("Bearbeiten", "Edit"))
            },
            onClick = {
                menuState.value = false
                editingState.value = place
                nameState.value = place.getString("label")
                latitudeState.value = place.getDouble("lat").toString()
                longitudeState.value = place.getDouble("lon").toString()
            }
        )
        // Remove only records the place in removingState and deletes nothing here.
        DropdownMenuItem(
            text = {
                Text(suiteText("Entfernen", "Remove"))
            },
            onClick = {
                menuState.value = false
                removingState.value = place
            }
        )
    }
}
