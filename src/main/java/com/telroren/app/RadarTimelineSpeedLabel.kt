/*
 * Shows the playback speed as the number followed by ×, so 2 becomes "2×", tagged with a state
 * description taken from a German and English pair passed to w.
 */
package com.telroren.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

internal class RadarTimelineSpeedLabel(private val speed: Int) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = "${speed}×",
            modifier = Modifier.semantics { stateDescription = w("Wiedergabegeschwindigkeit", "Playback speed") },
        )
    }
}
