/*
 * Defines the app's dark color palette and three branded Compose pieces built on it: a two-color
 * text wordmark, a four-item bottom tab bar and an animated intro screen. WeatherIntro owns four
 * Animatables, runs them once inside a LaunchedEffect and passes their current values to the
 * stateless WeatherIntroFrame, which maps each value onto a ghost image, the wordmark and a
 * progress line. The intro calls its finish callback after a short exit fade, or at once when
 * system animations are turned off. WeatherTabBar keeps no state of its own: the caller supplies
 * the selected index and receives taps through onSelect.
 */
package com.telroren.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Radar
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Palette colors are ARGB literals with a full 0xFF alpha, so every one is opaque unless a caller
 * applies copy(alpha = ...).
 */
val brandBackground = Color(0xFF08080D)
val brandSurface = Color(0xFF111118)
val brandRaised = Color(0xFF171721)
val brandInk = Color(0xFFF7F5FF)
val brandMuted = Color(0xFFB6B0C5)
val brandBorder = Color(0xFF24232E)
val brandLilac = Color(0xFFC5ADFF)
/**
 * Violet is drawn at reduced alpha for the selected tab's fill and border, and at full strength
 * for the intro's progress fill.
 */
val violet = Color(0xFF8B5CF6)
// Blue used for the "Weather" half of the wordmark.
private val WordmarkBlue = Color(0xFF2563EB)

/**
 * Two-tone "TelroRen" wordmark: "Spoopy" in ink, "Weather" in blue.
 */
@Composable
fun WeatherWordmark(
    modifier: Modifier = Modifier,
    style: TextStyle,
) {
    Text(
        text = buildAnnotatedString {
            // "Spoopy" has no span style, so it takes the brandInk color passed to Text.
            append("Spoopy")
            // This span color overrides the Text-level brandInk only for the appended "Weather"
            // characters.
            withStyle(SpanStyle(color = WordmarkBlue)) { append("Weather") }
        },
        style = style,
        color = brandInk,
        modifier = modifier,
    )
}

/**
 * Draws four equal-width tabs and highlights the one whose list index equals selectedTab, so a
 * value outside 0..3 highlights none; a tap reports that tab's index through onSelect.
 */
@Composable
fun WeatherTabBar(selectedTab: Int, onSelect: (Int) -> Unit) {
    // List order fixes the indices passed to onSelect: 0 is the weather tab, 1 radar, 2 alerts and
    // 3 settings.
    val items = listOf(
        w("Wetter", "Weather") to Icons.Rounded.Cloud,
        "Radar" to Icons.Rounded.Radar,
        w("Warnungen", "Alerts") to Icons.Rounded.WarningAmber,
        w("Einstellungen", "Settings") to Icons.Rounded.Tune,
    )
    // One shape is shared by the Surface outline and the clip, so the pressed indication follows
    // the same rounded corners.
    val tabShape = RoundedCornerShape(14.dp)
    Surface(color = brandBackground) {
        Column {
            HorizontalDivider(color = brandBorder)
            // The navigation-bar inset padding keeps the tabs above the system navigation bar, and
            // selectableGroup groups the tabs for accessibility services.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items.forEachIndexed { index, (label, icon) ->
                    val selected = index == selectedTab
                    // Keyed on `index` so each tab keeps its own click lambda.
                    val onClickItem = remember(onSelect, index) { { onSelect(index) } }
                    // weight(1f) splits the row evenly among the four tabs; clip comes before
                    // selectable so the press ripple stays inside the rounded shape.
                    Surface(
                        shape = tabShape,
                        color = if (selected) violet.copy(alpha = 0.16f) else Color.Transparent,
                        contentColor = if (selected) brandLilac else brandMuted,
                        border = if (selected) BorderStroke(1.dp, violet.copy(alpha = 0.4f)) else null,
                        modifier = Modifier
                            .weight(1f)
                            .clip(tabShape)
                            .selectable(
                                selected = selected,
                                onClick = onClickItem,
                                role = Role.Tab,
                            ),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The icon needs no description because the label Text below it
                            // already names the tab.
                            Icon(imageVector = icon, contentDescription = null)
                            // A single line keeps every tab the same height when a longer label
                            // does not fit its quarter of the row.
                            Text(
                                text = label,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun WeatherIntro(onFinished: () -> Unit) {
    // `alpha` is the exit fade; `entrance`/`name`/`line` are the reveal beats.
    val entrance = remember { Animatable(0f) }
    val name = remember { Animatable(0f) }
    val line = remember { Animatable(0f) }
    val alpha = remember { Animatable(1f) }
    // The effect is keyed on Unit and runs only once, so it reads onFinished through this state to
    // call the latest lambda even if the caller recomposes with a new one.
    val currentOnFinished by rememberUpdatedState(onFinished)

    LaunchedEffect(Unit) {
        // When the animator duration scale is zero, the sequence is skipped entirely and the
        // callback fires at once.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            currentOnFinished()
            return@LaunchedEffect
        }

        // coroutineScope suspends until all three launched animations finish: entrance ends at 700
        // ms, name at 350 + 500 = 850 ms and line at 200 + 900 = 1100 ms, so the fade below starts
        // at about 1100 ms and the intro ends near 1280 ms.
        coroutineScope {
            launch { entrance.animateTo(1f, tween(durationMillis = 700)) }
            launch { name.animateTo(1f, tween(durationMillis = 500, delayMillis = 350)) }
            launch { line.animateTo(1f, tween(durationMillis = 900, delayMillis = 200)) }
        }
        alpha.animateTo(0f, tween(durationMillis = 180))
        currentOnFinished()
    }

    // Reading each .value here subscribes this composable, so it recomposes on every animation
    // frame.
    WeatherIntroFrame(
        entrance = entrance.value,
        name = name.value,
        line = line.value,
        alpha = alpha.value,
    )
}

/**
 * Takes plain floats, expected in 0..1, so any fixed set of values renders one still frame of the
 * intro.
 */
@Composable
fun WeatherIntroFrame(
    entrance: Float,
    name: Float,
    line: Float,
    alpha: Float = 1f,
) {
    // The alpha layer fades the entire frame, background included, which lets the app behind show
    // through during the exit fade.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha }
            .background(brandBackground)
            .pointerInput(Unit) {
                // The loop never returns by itself; it runs until this modifier leaves
                // composition, and consuming each change keeps content underneath from reacting.
                awaitPointerEventScope {
                    // Swallow all touches while the intro is showing.
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Below 500 dp of height the artwork box shrinks from 256 to 158 dp, the ghost from 135 to
        // 92 dp and its top padding from 21 to 14 dp.
        val compact = maxHeight < 500.dp
        Canvas(Modifier.fillMaxSize()) {
            // Blends from the first color at the center to brandBackground at the radius, which is
            // 0.78 of the smaller side: a 400 by 800 px canvas gives 312 px.
            drawRect(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF2D2051), Color(0xFF13152B), brandBackground),
                    center = center,
                    radius = size.minDimension * 0.78f,
                ),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn caps the box at 364 dp before fillMaxWidth stretches it, so wide screens
            // keep the artwork centered at that width.
            Box(
                modifier = Modifier
                    .widthIn(max = 364.dp)
                    .fillMaxWidth()
                    .height(if (compact) 158.dp else 256.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Artwork intensity follows the same line progress that fills the bar below.
                WeatherArtwork(
                    weatherCode = 2,
                    intensity = line,
                    modifier = Modifier.fillMaxSize(),
                )
                Image(
                    painter = painterResource(R.drawable.ghost),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = if (compact) 14.dp else 21.dp)
                        .size(if (compact) 92.dp else 135.dp)
                        .graphicsLayer {
                            // pulse is 0 at both ends and 1 at entrance 0.5, so the scale is 0.55
                            // at the start, 0.955 at 0.5, about 1.01 at 0.7 and exactly 1 at the
                            // end, a slight overshoot before settling.
                            val pulse = sin(entrance * PI).toFloat()
                            val squashX = 0.55f + 0.45f * entrance + 0.18f * pulse
                            scaleX = squashX
                            scaleY = squashX
                            // Turns from -180 deg to 0 deg around Y as the entrance completes.
                            val flip = 1f - entrance
                            rotationY = -180f * flip
                            // The Z tilt unwinds from -14 deg to 0 deg on the same schedule as the
                            // Y turn.
                            rotationZ = -14f * flip
                            // cameraDistance is multiplied by density so the perspective of the Y
                            // rotation looks the same on screens of different density.
                            this.cameraDistance = 14f * density
                            // The ghost rises up to 6 dp at the pulse peak and returns to its
                            // resting place as entrance reaches 1.
                            translationY = -6.dp.toPx() * pulse
                            this.alpha = entrance
                        },
                )
            }

            Spacer(Modifier.height(8.dp))
            WeatherWordmark(
                modifier = Modifier.graphicsLayer {
                    // The wordmark fades in while sliding up into place: at name 0.5 it is half
                    // opaque and still 4 dp low.
                    this.alpha = name
                    translationY = 8.dp.toPx() * (1f - name)
                },
                style = MaterialTheme.typography.headlineLarge.copy(fontSize = 38.sp),
            )

            Spacer(Modifier.height(24.dp))
            // A 220 by 2 dp progress line: the full-width track is drawn first, then the fill over
            // it.
            Canvas(Modifier.width(220.dp).height(2.dp)) {
                drawLine(
                    color = brandBorder,
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = size.height,
                )
                // Fill width scales with line, so 0.5 draws 110 dp; at 0 the start and end points
                // coincide.
                drawLine(
                    color = violet,
                    start = Offset.Zero,
                    end = Offset(size.width * line, 0f),
                    strokeWidth = size.height,
                )
            }
        }
    }
}
