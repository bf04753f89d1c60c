/*
 * Draws the radar control panel: a frame timeline with play, frame-pick, pause and speed
 * callbacks, two filter chips for the coverage mask and the warning overlay, and up to two status
 * notes below them. The caller owns every MutableState passed in, and the callbacks only write to
 * those states. The caller's recomposition then carries each change back into the timeline, the
 * chips and the notes.
 */
package com.telroren.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.json.JSONObject

/**
 * A function object rather than a plain composable function, so a caller can build the configured
 * panel once and invoke it with a Modifier. The plain values (frames, selected, rendered,
 * highlighted) are snapshots taken from the caller when the panel is built.
 */
class RadarControls(
    private val zone: String,
    private val frames: List<Long>,
    private val selected: Int,
    private val chosenTime: MutableState<Long?>,
    private val rendered: Long?,
    private val speed: MutableIntState,
    private val highlighted: JSONObject?,
    private val weather: WeatherState,
    private val playing: MutableState<Boolean>,
    private val coverage: MutableState<Boolean>,
    private val warningOverlay: MutableState<Boolean>,
    private val coverageError: MutableState<Boolean>,
    private val regions: JSONObject,
) : @Composable (Modifier) -> Unit {

    @Composable
    override operator fun invoke(modifier: Modifier) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                // A non-null chosenTime pins a frame. onFrameSelect stops playback and then pins
                // the tapped frame's time, and onPause stops playback and sets chosenTime to null.
                // Speed flips between 1 and 2, so 1 becomes 2 and 2 becomes 1, and any other
                // stored value becomes 1 on the next tap.
                RadarTimeline(
                    frames = frames,
                    selected = selected,
                    zone = zone,
                    playing = playing.value,
                    onPlayToggle = {
                        // Starting playback on the last frame restarts from the first one.
                        if (!playing.value && selected == frames.lastIndex) {
                            chosenTime.value = frames.first()
                        }
                        playing.value = !playing.value
                    },
                    onFrameSelect = { index ->
                        playing.value = false
                        chosenTime.value = frames[index]
                    },
                    onPause = {
                        playing.value = false
                        chosenTime.value = null
                    },
                    displayTimeMs = rendered,
                    speedMultiplier = speed.intValue,
                    onSpeedChange = { speed.intValue = if (speed.intValue == 1) 2 else 1 },
                )

                // Each chip only inverts its own flag and reads its selected look back from that
                // same MutableState.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = coverage.value,
                        onClick = { coverage.value = !coverage.value },
                        label = coverageChipLabel,
                    )
                    FilterChip(
                        selected = warningOverlay.value,
                        onClick = { warningOverlay.value = !warningOverlay.value },
                        label = warningChipLabel,
                    )
                }

                // The error note needs both flags, so an error flag left set while coverage is
                // switched off stays hidden.
                if (coverage.value && coverageError.value) {
                    Text(
                        text = w("Abdeckungsmaske nicht verfügbar.", "Coverage mask unavailable."),
                        color = weatherWarning,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The no-areas hint is skipped while a warning is highlighted. Otherwise it shows
                // when no current item yields a polygon, including when the item list is empty,
                // since any on an empty list is false.
                if (warningOverlay.value && highlighted == null) {
                    // optJSONObject and optJSONArray return null for missing keys, so a missing
                    // warnings block reaches currentWarningItems as null instead of throwing.
                    // Instant.now() is read again on every recomposition.
                    val items = currentWarningItems(weather.data?.optJSONObject("warnings")?.optJSONArray("items"), Instant.now())
                    val anyArea = items.any { warningPolygons(it, regions).isNotEmpty() }
                    if (!anyArea) {
                        Text(
                            text = w(
                                "Keine amtlichen Warnflächen im Feed.",
                                "No official warning areas in the feed.",
                            ),
                            color = brandMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
        }
    }
}
