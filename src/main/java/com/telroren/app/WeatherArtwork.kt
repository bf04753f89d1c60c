/*
 * Draws weather illustrations on Compose canvases from a numeric weather code, a night flag and,
 * for the artwork, an intensity that fades alpha and shifts shapes. WeatherArtwork letterboxes a
 * fixed 240x174 drawing into its canvas and layers glows, sun or moon, clouds, precipitation and
 * lightning. WeatherScene maps the code to a Sky value and reads the system animator scale; it
 * then draws SkyCanvas either still or inside a crossfade with a fade-in and a looping fall phase.
 * Both canvases share the glow and cloud helpers and the cloudShape outline. Every drawing
 * function saves the canvas and restores it and drawContext.size in finally, so its transforms and
 * clips never reach later draws.
 */
package com.telroren.app

import android.provider.Settings
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import kotlin.math.min

/**
 * Cloud outline in local units: its anchor points span x 18..124 and y 9..69, with control points
 * reaching slightly past them. cloud() translates and scales it, and every cloud drawn shares this
 * one instance.
 */
private val cloudShape = Path().apply {
    moveTo(20f, 69f)
    cubicTo(-2f, 69f, -4f, 38f, 18f, 33f)
    cubicTo(22f, 12f, 44f, 4f, 60f, 19f)
    cubicTo(67f, -2f, 96f, -9f, 111f, 9f)
    cubicTo(119f, 17f, 121f, 26f, 120f, 34f)
    cubicTo(147f, 33f, 151f, 69f, 124f, 69f)
    close()
}

/**
 * Intensity 1 draws everything at base alpha and position; lower values fade shapes and push them
 * down or sideways. Compact forces the clear look by day and always draws the back cloud and
 * drops.
 */
@Composable
fun WeatherArtwork(
    modifier: Modifier,
    weatherCode: Int,
    isNight: Boolean = false,
    compact: Boolean = false,
    intensity: Float = 1f
) = Canvas(modifier) {
    // Fit the 240x174 artwork into the canvas, centered
    val scale = min(size.width / 240f, size.height / 174f)
    // A zero-width or zero-height canvas gives scale 0, so nothing is drawn.
    if (scale <= 0f) return@Canvas
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.apply {
            // Example: a 480x174 canvas gives scale min(2, 1) = 1 and a translation of (120, 0),
            // centring the drawing horizontally.
            translate((size.width - 240f * scale) / 2f, (size.height - 174f * scale) / 2f)
            scale(scale, scale, Offset.Zero)
        }

        val rain = weatherCode in 51..67 || weatherCode in 80..82 || weatherCode in 95..99
        val snow = weatherCode in 71..77 || weatherCode in 85..86
        // Night is never clear; by day, codes 0..2 or compact mode count as clear.
        val clear = !isNight && (weatherCode in 0..2 || compact)

        val sky = if (clear) Color(0xFFEF9E6A) else Color(0xFF7468FF)
        glow(Offset(113f, 91f), 125f, sky, 0.38f * intensity)
        glow(Offset(171f, 110f), 87f, Color(0xFF4D89FF), 0.28f * intensity)
        drawOval(
            color = brandLilac.copy(alpha = 0.29f * intensity),
            topLeft = Offset(21f, 26f),
            size = Size(196f, 124f),
            style = Stroke(width = 0.8f)
        )

        // Four sparkles: even indices get 4-unit arms, odd ones 2.5.
        listOf(Offset(36f, 41f), Offset(197f, 39f), Offset(218f, 74f), Offset(58f, 135f)).forEachIndexed { i, p ->
            val r = if (i % 2 == 0) 4f else 2.5f
            drawLine(brandLilac.copy(alpha = 0.86f * intensity), p - Offset(r, 0f), p + Offset(r, 0f), 1f, StrokeCap.Round)
            drawLine(brandLilac.copy(alpha = 0.86f * intensity), p - Offset(0f, r), p + Offset(0f, r), 1f, StrokeCap.Round)
        }

        // && binds tighter than ||, so this is clear, or night with code 0; that night case draws
        // a moon.
        if (clear || weatherCode == 0 && isNight) {
            // Lower intensity moves the disc down by (1 - intensity) * 20, e.g. 0.5 gives 10
            // units.
            val c = (if (compact) Offset(61f, 56f) else Offset(135f, 69f)) + Offset(0f, (1f - intensity) * 20f)
            val ray = if (clear) Color(0xFFFFE5A5) else Color(0xFFE4DDFF)
            val sun = if (clear) Color(0xFFFF9D53) else Color(0xFF877BF7)
            glow(c, 55f, sun, 0.52f * intensity)
            // Twelve rays, one every 30 degrees (PI * i / 6), between radius 39 and 44.
            if (clear) for (i in 0 until 12) {
                val a = Math.PI * i / 6
                val d = Offset(kotlin.math.cos(a).toFloat(), kotlin.math.sin(a).toFloat())
                drawLine(ray.copy(alpha = 0.62f * intensity), c + d * 39f, c + d * 44f, 1.6f, StrokeCap.Round)
            }
            var moon = Path().apply { addOval(Rect(c, 30f)) }
            // Subtracting a radius-25 circle offset up and right turns the radius-30 disc into a
            // crescent.
            if (!clear) moon = Path.combine(PathOperation.Difference, moon, Path().apply { addOval(Rect(c + Offset(17f, -11f), 25f)) })
            drawPath(
                moon,
                brush = Brush.linearGradient(listOf(ray, sun), c - Offset(19f, 23f), c + Offset(17f, 26f)),
                alpha = intensity
            )
        }

        // At night with code 0 and not compact, only the moon is drawn; by day, codes 1 and 2 get
        // clouds over the sun.
        if (compact || weatherCode != 0) {
            // With intensity 0.5, y is 11: the back cloud shifts left and down and the front cloud
            // right and down.
            val y = (1f - intensity) * 22f
            cloud(24f - y, 76f + y, 0.83f, Color(0xFFCCB7FF), Color(0xFF53458F), 0.72f * intensity)
            if (rain || snow || compact) for (i in 0 until 5) {
                // Drops sit at x 97, 116, 135, 154 and 173, with odd indices 9 units lower.
                val p = Offset(97f + i * 19f, 131f + (i % 2) * 9f + y)
                val line = Color(0xFFB8E2FF).copy(alpha = 0.69f * intensity)
                // Snow becomes dots 10 units lower; otherwise each drop is a slanted stroke.
                if (snow) drawCircle(line, 2f, p + Offset(0f, 10f)) else drawLine(line, p + Offset(4f, 5f), p + Offset(-2f, 14f), 2.6f, StrokeCap.Round)
            }
            cloud(71f + y, 79f + y, 0.98f, Color(0xFFF3ECFF), Color(0xFF6467B8), intensity)
            // Lightning is drawn after the front cloud so it sits on top.
            if (weatherCode in 95..99) {
                drawPath(Path().apply {
                    moveTo(153f,133f); lineTo(136f,152f); lineTo(149f,152f); lineTo(143f,169f); lineTo(164f,146f); lineTo(151f,146f); close()
                }, Color(0xFFFFD789).copy(alpha = intensity))
            }
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

/**
 * The gradient reaches transparent exactly at r, the circle's radius, so the glow has no hard
 * edge.
 */
private fun DrawScope.glow(c: Offset, r: Float, color: Color, alpha: Float) =
    drawCircle(Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), c, r), r, c)

/**
 * x and y place the outline's origin; s scales the outline's own units. Draws the gradient fill, a
 * shaded lower band and an outline.
 */
private fun DrawScope.cloud(x: Float, y: Float, s: Float, top: Color, bottom: Color, alpha: Float) {
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.apply {
            translate(x, y)
            scale(s, s, Offset.Zero)
        }
        drawPath(
            cloudShape,
            Brush.linearGradient(listOf(top, bottom), Offset(52f, 1f), Offset(112f, 77f)),
            alpha
        )
        // A nested save limits the clip to the shading; without it the outline stroke below would
        // be clipped to the inside and lose its outer half.
        val clipSize = drawContext.size
        drawContext.canvas.save()
        try {
            // Shade the lower part of the cloud, clipped to its outline
            drawContext.transform.clipPath(cloudShape)
            drawOval(
                Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF25294F)), 28f, 76f),
                Offset(-5f, 31f), Size(154f, 47f), alpha * 0.38f
            )
        } finally {
            drawContext.canvas.restore()
            drawContext.size = clipSize
        }
        // The outline uses the top colour at 43% of the cloud's alpha.
        drawPath(cloudShape, top, alpha * 0.43f, Stroke(width = 1f))
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

@Composable
fun WeatherScene(modifier: Modifier, weatherCode: Int, isNight: Boolean, place: String) {
    // Branch order matters: code 0 at night is MOON before the SUN test, code 1 at night falls
    // through to CLOUDS, and code 2 by day is CLOUDS here although WeatherArtwork draws it as
    // clear.
    val sky = when {
        weatherCode == 0 && isNight -> Sky.MOON
        !isNight && weatherCode in 0..1 -> Sky.SUN
        weatherCode == 45 || weatherCode == 48 -> Sky.FOG
        weatherCode in 71..77 || weatherCode in 85..86 -> Sky.SNOW
        weatherCode in 95..99 -> Sky.STORM
        weatherCode in 51..67 || weatherCode in 80..82 -> Sky.RAIN
        else -> Sky.CLOUDS
    }
    val context = LocalContext.current
    // Settings.Global.getFloat returns 1 when the setting is absent; a scale of 0 (animations off)
    // selects the still scene. The value is read once per content resolver.
    val motion = remember(context.contentResolver) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }
    if (!motion) {
        // Phase 0 freezes precipitation at its starting positions.
        SkyCanvas(modifier, sky) { 0f }
        return
    }
    // A new place creates a fresh Animatable, and the effect keyed on it replays the fade from 35%
    // to full opacity over 320 ms.
    val drift = remember(place) { Animatable(0.35f) }
    LaunchedEffect(drift) { drift.animateTo(1f, tween(320, easing = FastOutSlowInEasing)) }
    Crossfade(
        targetState = sky,
        modifier = modifier.graphicsLayer { alpha = drift.value },
        animationSpec = tween(320),
        label = "Weather scene"
    ) { sky ->
        // Precipitation skies get an endlessly looping fall progress; all others are drawn still.
        if (sky == Sky.RAIN || sky == Sky.STORM || sky == Sky.SNOW) {
            // The label only names the transition for tooling and does not change its behaviour.
            val rainAnimation = rememberInfiniteTransition("Precipitation")
            // Progress runs linearly from 0 to 1 over 4200 ms and restarts at 0, so at 2100 ms it
            // reads 0.5.
            val fall = rainAnimation.animateFloat(0.0f, 1.0f, infiniteRepeatable(tween(4_200, easing = LinearEasing)), "Fall")

            // Keyed on fall, this keeps one provider lambda that reads fall.value on every call,
            // so SkyCanvas gets the current progress and not the value captured at composition.
            SkyCanvas(Modifier.fillMaxSize(), sky, remember(fall) { { fall.value } })
        } else {
            // A zero provider remembered once, so SkyCanvas receives the same lambda across
            // recompositions.
            SkyCanvas(Modifier.fillMaxSize(), sky, remember { { 0.0f } })
        }
    }
}

/**
 * phase is invoked inside the draw block, so a state read there triggers a redraw without
 * recomposing this function.
 */
@Composable
private fun SkyCanvas(modifier: Modifier, sky: Sky, phase: () -> Float) = Canvas(modifier) {
    // minDimension is 0 when either side is 0, so nothing is drawn.
    if (size.minDimension <= 0f) return@Canvas
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        // Draw in a fixed 420x250 coordinate space
        drawContext.transform.apply {
            // Unlike WeatherArtwork, this stretches non-uniformly: an 840x250 canvas scales x by 2
            // and y by 1.
            scale(size.width / 420f, size.height / 250f, Offset.Zero)
        }
        // RAIN and CLOUDS both take the default accent.
        val accent = when (sky) {
            Sky.SUN -> Color(0xFFF3A369); Sky.MOON -> Color(0xFF7065EB); Sky.STORM -> Color(0xFF7656EA)
            Sky.FOG -> Color(0xFF8395AA); Sky.SNOW -> Color(0xFF99CBFF); else -> Color(0xFF637EE3)
        }
        drawRect(
            Brush.linearGradient(listOf(Color(0xFF11101D), accent.copy(alpha = 0.4f)), Offset(60f, 180f), Offset(420f, 0f)),
            size = Size(420f, 250f)
        )
        glow(Offset(326f, 91f), 155f, accent, 0.56f)

        if (sky == Sky.SUN || sky == Sky.MOON) {
            val moon = sky == Sky.MOON
            val c = Offset(322f, 83f)
            var disc = Path().apply { addOval(Rect(c, 43f)) }
            // The crescent comes from subtracting a radius-39 circle offset up and right.
            if (moon) disc = Path.combine(PathOperation.Difference, disc, Path().apply { addOval(Rect(c + Offset(24f, -16f), 39f)) })
            glow(c, 95f, accent, 0.55f)
            drawPath(
                disc,
                Brush.linearGradient(
                    if (moon) listOf(Color(0xFFFAF5FF), Color(0xFF9D8EFF))
                    else listOf(Color(0xFFFFECB0), Color(0xFFF39865)),
                    c - Offset(30f, 32f),
                    c + Offset(32f, 36f)
                )
            )
            if (!moon) for (i in 0 until 12) {
                val a = Math.PI * i / 6
                val d = Offset(kotlin.math.cos(a).toFloat(), kotlin.math.sin(a).toFloat())
                drawLine(Color(0xFFFFDB9D).copy(alpha = 0.48f), c + d * 51f, c + d * 58f, 1.4f, StrokeCap.Round)
            }
            // Int arithmetic with a Float modulus scatters 23 stars; e.g. i = 4 gives x 187 + 276
            // % 218 = 245 and y 14 + 124 = 138. Stars within 53 units of the disc are skipped, and
            // every fourth is larger and brighter.
            if (moon) for (i in 0 until 23) {
                val p = Offset(187f + i * 69 % 218f, 14f + i * 31 % 139f)
                if ((p - c).getDistance() > 53f) drawCircle(Color(0xFFE2DFFF).copy(alpha = if (i % 4 == 0) 0.9f else 0.45f), if (i % 4 == 0) 1.6f else 0.8f, p)
            }
            // A faint low cloud under the sun or moon.
            cloud(157f, 133f, 1.7f, accent, Color(0xFF27274F), 0.27f)
        } else {
            val snow = sky == Sky.SNOW
            // Three clouds drawn back to front; the middle one turns pale for snow.
            cloud(86f, 76f, 2.2f, accent, Color(0xFF26264F), 0.38f)
            cloud(189f, 97f, 1.75f, if (snow) Color(0xFFDCEEFF) else Color(0xFFA1B2EA), Color(0xFF373D78), 0.84f)
            cloud(277f, 56f, 1.46f, Color(0xFFC3C9FF), Color(0xFF45457D), 0.8f)
            // Four fog bands at y 145, 160, 175 and 190, fading out at both ends.
            if (sky == Sky.FOG) for (i in 0 until 4) drawLine(
                Brush.horizontalGradient(listOf(Color.Transparent, accent.copy(alpha = 0.55f), Color.Transparent), 125f, 420f),
                Offset(125f, 145f + i * 15f), Offset(420f, 145f + i * 15f), 5f, StrokeCap.Round
            )
            if (sky == Sky.STORM) {
                glow(Offset(328f, 145f), 45f, Color(0xFFFFCF80), 0.25f)
                drawPath(Path().apply {
                    moveTo(328f,115f); lineTo(311f,150f); lineTo(328f,150f); lineTo(316f,180f); lineTo(349f,140f); lineTo(331f,140f); close()
                }, Color(0xFFFFDC93).copy(alpha = 0.88f))
            }
            if (sky == Sky.RAIN || sky == Sky.STORM || snow) for (i in 0 until 26) {
                // Each drop has its own fixed offset, i * 19 % 100 / 100f, so drops wrap at
                // different times; e.g. i = 3 with phase 0.6 gives (0.6 + 0.57) % 1 = 0.17.
                val t = (phase() + i * 19 % 100 / 100f) % 1f
                // Snow sways ±6 units on a sine wave, while rain drifts up to 20 units left as it
                // falls.
                val x = 180f + i * 43 % 238f + (if (snow) kotlin.math.sin(t * 2f * Math.PI).toFloat() * 6f else -t * 20f)
                // Drops fall from y 130 to 242; alpha sin(t * PI) is 0 at both ends, so the wrap
                // is invisible.
                val y = 130f + t * 112f
                val line = Color(0xFFC5DFFF).copy(alpha = kotlin.math.sin(t * Math.PI).toFloat() * 0.72f)
                // Snow dot radii cycle through 1.4, 2.4 and 3.4.
                if (snow) drawCircle(line, 1.4f + i % 3, Offset(x, y)) else drawLine(line, Offset(x, y), Offset(x - 5f, y + 13f), 1.4f, StrokeCap.Round)
            }
        }
        // The snow skyline swaps the right-hand curve for peaks at (309, 161) and (362, 149),
        // which the caps below sit on.
        val terrain = Path().apply {
            moveTo(0f, 218f); cubicTo(88f, 186f, 157f, 237f, 250f, 215f)
            if (sky == Sky.SNOW) { lineTo(309f, 161f); lineTo(334f, 188f); lineTo(362f, 149f); lineTo(420f, 203f) } else cubicTo(332f, 180f, 382f, 209f, 420f, 186f)
            lineTo(420f, 250f); lineTo(0f, 250f); close()
        }
        drawPath(terrain, Brush.verticalGradient(listOf(accent.copy(alpha = 0.26f), Color(0xFF151524)), 181f, 250f))
        if (sky == Sky.SNOW) drawPath(Path().apply {
            moveTo(291f,178f); lineTo(309f,161f); lineTo(327f,180f); lineTo(309f,174f); close()
            moveTo(345f,173f); lineTo(362f,149f); lineTo(389f,174f); lineTo(364f,167f); close()
        }, Color(0xFFD9EBFF).copy(alpha = 0.75f))
        // A dark scrim over the left side, fully transparent from x 290 onward.
        drawRect(Brush.horizontalGradient(listOf(Color(0xFA0C0B15), Color(0xDC0C0B15), Color.Transparent), 0f, 290f), size = Size(420f, 250f))
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}
