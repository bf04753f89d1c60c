/*
 * Shows one caption over the radar map: the rendered frame's time when there is one, otherwise an
 * unavailable or loading message chosen by the shared tile error flag.
 */
package com.telroren.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class RadarMapLabel(
    private val rendered: Long?,
    private val zone: String,
    private val units: WeatherUnits,
    private val tileError: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // A rendered time takes precedence over the error flag, so an error while a frame time is
        // set still shows that time. With no time, tileError true gives the unavailable text and
        // false gives the loading text.
        val label = if (rendered != null) {
            time(rendered, zone, "EEE HH:mm z", units.twelveHour)
        } else if (tileError.value) {
            w("Bild nicht verfügbar", "Frame unavailable")
        } else {
            w("Radarbild lädt …", "Loading radar frame…")
        }
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = brandInk,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
