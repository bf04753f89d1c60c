package com.telroren.app

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.telroren.app.i18n.AppLanguage

/**
 * Hosts the Compose UI and reads two one-shot extras from both the launching intent and any later
 * intent delivered to this instance.
 */
class MainActivity : ComponentActivity() {
    /** Place taken from the launching intent's warning extra.
     *  One-shot: cleared when WeatherApp dismisses it. */
    private var warningPlace by mutableStateOf<String?>(null)

    /** Set when the launching intent asks to open the updates view.
     *  One-shot: cleared when it is dismissed. */
    private var openUpdates by mutableStateOf(false)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent, so a later recreation reads this one
        // and not the original launch intent.
        setIntent(intent)
        if (intent.getBooleanExtra("com.telroren.app.OPEN_UPDATES", false)) {
            openUpdates = true
            // Removing the extra means a recreation that re-reads the intent does not reopen the
            // updates view.
            intent.removeExtra("com.telroren.app.OPEN_UPDATES")
        }
        // Assigned even when the extra is absent, so a new intent without it sets warningPlace to
        // null.
        warningPlace = intent.getStringExtra("com.telroren.app.WARNING_PLACE")
        intent.removeExtra("com.telroren.app.WARNING_PLACE")
        showUpdateOutcome(intent)
    }

    // Shows the installer's outcome that UpdateResultActivity forwards, once.
    private fun showUpdateOutcome(intent: Intent) {
        intent.getStringExtra("updateOutcome")?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        intent.removeExtra("updateOutcome")
    }

    // Apply the user's in-app language choice to this Activity's resources
    // before we inflate any UI.
    override fun attachBaseContext(c: Context) =
        super.attachBaseContext(AppLanguage.wrap(c))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("com.telroren.app.OPEN_UPDATES", false)) {
            openUpdates = true
            // Same removal as in onNewIntent, so recreating the Activity does not replay the
            // request.
            intent.removeExtra("com.telroren.app.OPEN_UPDATES")
        }
        warningPlace = intent.getStringExtra("com.telroren.app.WARNING_PLACE")
        // Removed for the same reason, so recreation does not show the warning again.
        intent.removeExtra("com.telroren.app.WARNING_PLACE")
        showUpdateOutcome(intent)

        // Android 12+ splash: remove the system splash as soon as it exits so
        // the in-app intro takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splash ->
                splash.remove()
            }
        }

        enableEdgeToEdge()

        // Full-screen mode: hide the system bars; re-applied whenever the
        // window regains focus (e.g. returning from Settings).
        enterImmersiveMode()
        setContent {
            WeatherTheme {
                // The in-app intro plays over the app content on a fresh
                // launch only. Skipped when restoring state and when system
                // animations are disabled (areAnimatorsEnabled()).
                var showIntro by rememberSaveable {
                    mutableStateOf(
                        savedInstanceState == null &&
                            ValueAnimator.areAnimatorsEnabled(),
                    )
                }
                Box(Modifier.fillMaxSize().background(brandBackground), contentAlignment = Alignment.TopStart) {
                    WeatherApp(
                        warningPlace = warningPlace,
                        onWarningOpened = { warningPlace = null },
                        interactiveUpdate = openUpdates,
                        onInteractiveUpdateConsumed = { openUpdates = false },
                    )
                    // Declared after WeatherApp, so the Box draws the intro on top while the app
                    // composes underneath.
                    if (showIntro) WeatherIntro(onFinished = { showIntro = false })
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs only when focus is gained; losing focus leaves the bars as they are.
        if (hasFocus) enterImmersiveMode()
    }

    private fun enterImmersiveMode() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Swipe to peek the bars transiently; they auto-hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
