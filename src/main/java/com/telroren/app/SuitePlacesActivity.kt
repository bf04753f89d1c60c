/*
 * Lets another app pick one of the saved places. The list loads asynchronously through
 * suiteSavedPlaces, each place becomes a button, and a tap returns that place's JSON as the result
 * before the activity finishes.
 */
package com.telroren.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Started by sibling apps for a result: the picked saved place goes back as "suite.place" JSON text.
class SuitePlacesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WeatherTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Starts as null while loading, so the "no saved places" text appears only
                    // after loading has returned an empty list.
                    val places by produceState<List<JSONObject>?>(null) { value = suiteSavedPlaces(this@SuitePlacesActivity) }
                    Column(Modifier.statusBarsPadding().navigationBarsPadding().padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(suiteText("Ort aus TelroRen wählen", "Choose a place from TelroRen"), style = MaterialTheme.typography.headlineSmall)
                        if (places?.isEmpty() == true) Text(suiteText("Noch keine gespeicherten Orte.", "No saved places yet."))
                        // Each button shows the place's "label". The result extra carries the
                        // whole object as text, so the caller can parse it back with JSONObject.
                        places.orEmpty().forEach { place ->
                            TextButton(onClick = { setResult(RESULT_OK, Intent().putExtra("suite.place", place.toString())); finish() }) { Text(place.getString("label")) }
                        }
                        // Leaving without a pick returns RESULT_CANCELED, the activity's default.
                        TextButton(onClick = { finish() }) { Text(suiteText("Abbrechen", "Cancel")) }
                    }
                }
            }
        }
    }
}
