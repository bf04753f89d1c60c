/*
 * Picks the save button's text from places: a null list gives the local-save label, and any list
 * gives the shared-list label.
 */
package com.telroren.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SaveButtonLabel(
    private val places: List<JSONObject>?,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (places == null) suiteText("Lokal speichern", "Save locally") else suiteText("Gemeinsam speichern", "Save to shared list"))
    }
}
