/*
 * Shows weather for a journey. The activity reads journey points and an optional path from its
 * intent, and closes at once on invalid input. It then fetches the weather once in a coroutine,
 * using the stored server setting. The screen shows a spinner while loading, then either a failure
 * message or the details.
 */
package com.telroren.app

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class JourneyWeatherActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the points extra fails validation, the activity finishes before any UI is set.
        val points = validJourneyPoints(intent.getStringExtra("suite.points")) ?: run { finish(); return }
        val pathJson = intent.getStringExtra("suite.path")
        val path = pathJson?.let {
            runCatching {
                // The path text is capped at 200000 characters and must hold 2 to 1000 entries;
                // any parse error or failed require becomes null through runCatching.
                require(it.length <= 200000); val a = JSONArray(it); require(a.length() in 2..1000); a
            }.getOrNull()
        }
        // A path that was supplied but rejected closes the activity, while an absent path is
        // passed on as null.
        if (pathJson != null && path == null) {
            finish(); return
        }
        setContent {
            WeatherTheme {
                Surface(Modifier.fillMaxSize()) {
                    val result = remember { mutableStateOf<JSONObject?>(null) }; val failed = remember { mutableStateOf(false) }
                    // The Unit key makes the fetch run once when this enters composition.
                    // Cancellation is rethrown so leaving the screen stops the request instead of
                    // flagging failure.
                    LaunchedEffect(Unit) {
                        // Only the first emitted settings value is used for the server.
                        try { result.value = journeyWeather(points, WeatherPreferences(this@JourneyWeatherActivity).settings.first().server, path) }
                        catch (e: CancellationException) { throw e }
                        catch (e: Exception) { failed.value = true }
                    }
                    Column(Modifier.statusBarsPadding().navigationBarsPadding().padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("TelroRen", style = MaterialTheme.typography.headlineSmall)
                        if (failed.value) Text(w("Wetter nicht verf\u00fcgbar.","Weather unavailable."))
                        // The spinner shows only while there is neither a result nor a failure.
                        if (result.value == null && !failed.value) CircularProgressIndicator()
                        result.value?.let { JourneyWeatherDetails(it) }
                        TextButton(onClick = { finish() }) { Text(w("Schließen","Close")) }
                    }
                }
            }
        }
    }
}
