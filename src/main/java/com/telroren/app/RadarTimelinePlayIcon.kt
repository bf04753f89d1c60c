/*
 * Shows a pause icon while playing and a play icon otherwise, with a German and English
 * description pair passed to w as the icon's content description.
 */
package com.telroren.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class RadarTimelinePlayIcon(private val playing: Boolean) {
    @Composable
    operator fun invoke() {
        val icon = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow
        val label = if (playing) "Radar pausieren" to "Pause radar"
        else "Radar abspielen" to "Play radar"
        Icon(icon, w(label.first, label.second))
    }
}
