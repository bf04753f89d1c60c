/*
 * Draws a full-size sky scene through SkyCanvas and exposes it as a single composable lambda
 * taking a Sky. RAIN, STORM and SNOW are driven by a looping progress value. Every other sky gets
 * a constant zero.
 */
package com.telroren.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$WeatherArtworkKt` {
    // Precipitation skies get an endlessly looping fall progress; all others are drawn still.
    private val skyScene: @Composable (Sky) -> Unit = { sky ->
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

    /**
     * Wraps skyScene under key 220154257, the same number used in the getter name.
     */
    @get:JvmName("getLambda\$220154257\$app_release")
    val lambda_220154257: Function3<Sky, Composer, Int, Unit> = composableLambdaInstance(220154257, false, skyScene) as Function3<Sky, Composer, Int, Unit>
}
