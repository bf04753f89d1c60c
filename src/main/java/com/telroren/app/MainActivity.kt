/*
 * Hosts the weather app's single activity and its main Compose screen. MainActivity reads one-shot
 * intent extras into observable fields, wraps the app in WeatherTheme, and shows WeatherApp with
 * an intro overlay on top while keeping the window immersive. WeatherApp collects weather,
 * settings and update state from two view models, starts update checks, and routes warning intents
 * to the warnings tab. Dashboard draws search, device location and forecast cards from the JSON
 * payload in WeatherState, and its formatting helpers fall back to a dash. For location, locate
 * starts a fix with a cancellation signal and useLocation discards the result if that signal was
 * cancelled first.
 */
package com.telroren.app

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telroren.app.i18n.AppLanguage
import com.telroren.app.updates.UpdateDialog
import com.telroren.app.updates.UpdateViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Turns launch and re-launch intents into Compose state. Because both fields are snapshot state,
 * setting them from onNewIntent recomposes the running WeatherApp without recreating the activity.
 */
class MainActivity : ComponentActivity() {
    /** Place taken from the launching intent's warning extra.
     *  One-shot: cleared when WeatherApp dismisses it. */
    private var warningPlace by mutableStateOf<String?>(null)

    /** Set when the launching intent asks to open the updates view.
     *  One-shot: cleared when it is dismissed. */
    private var openUpdates by mutableStateOf(false)

    /**
     * Runs when the activity is already alive and gets another intent. It consumes the same extras
     * as onCreate, so the running screen can still be told to open updates or a warning.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent, so the extras removed below
        // are removed from the intent the activity keeps.
        setIntent(intent)
        if (intent.getBooleanExtra("com.telroren.app.OPEN_UPDATES", false)) {
            openUpdates = true
            // Removing the extra means the stored intent no longer carries the request once it has
            // been taken.
            intent.removeExtra("com.telroren.app.OPEN_UPDATES")
        }
        // This is assigned even when the extra is absent. A missing extra sets warningPlace to
        // null, which WeatherApp treats as nothing to open.
        warningPlace = intent.getStringExtra("com.telroren.app.WARNING_PLACE")
        intent.removeExtra("com.telroren.app.WARNING_PLACE")
        showUpdateOutcome(intent)
    }

    // Shows the installer's outcome that UpdateResultActivity forwards, once.
    private fun showUpdateOutcome(intent: Intent) {
        // A toast appears only when the extra is present. Removing the extra afterwards stops the
        // same message from being shown again from this intent.
        intent.getStringExtra("updateOutcome")?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        intent.removeExtra("updateOutcome")
    }

    // Apply the user's in-app language choice to this Activity's resources
    // before we inflate any UI.
    override fun attachBaseContext(c: Context) =
        super.attachBaseContext(AppLanguage.wrap(c))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This does the same extra consumption as onNewIntent, for the intent that created the
        // activity.
        if (intent.getBooleanExtra("com.telroren.app.OPEN_UPDATES", false)) {
            openUpdates = true
            intent.removeExtra("com.telroren.app.OPEN_UPDATES")
        }
        warningPlace = intent.getStringExtra("com.telroren.app.WARNING_PLACE")
        intent.removeExtra("com.telroren.app.WARNING_PLACE")
        showUpdateOutcome(intent)

        // Android 12+ splash: remove the system splash as soon as it exits so
        // the in-app intro takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splash ->
                splash.remove()
            }
        }

        // Content is drawn behind the system bars. WeatherApp pads itself for the display cutout
        // and the keyboard.
        enableEdgeToEdge()

        // Full-screen mode: hide the system bars; re-applied whenever the
        // window regains focus (e.g. returning from Settings).
        enterImmersiveMode()
        // Everything below shares the dark brand theme. State changes in warningPlace and
        // openUpdates flow into WeatherApp through the lambdas that clear them.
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
                // The intro is composed after WeatherApp in the same Box, so it draws over app
                // content that is already composed underneath. The brand background shows wherever
                // neither of them draws.
                Box(Modifier.fillMaxSize().background(brandBackground), contentAlignment = Alignment.TopStart) {
                    WeatherApp(
                        warningPlace = warningPlace,
                        onWarningOpened = { warningPlace = null },
                        interactiveUpdate = openUpdates,
                        onInteractiveUpdateConsumed = { openUpdates = false },
                    )
                    // onFinished clears the saveable flag, so the intro does not return after
                    // rotation.
                    if (showIntro) WeatherIntro(onFinished = { showIntro = false })
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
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

/**
 * Body text family with regular, medium and bold faces. WeatherTheme uses it for every body and
 * label style.
 */
private val BodyFont = FontFamily(
    Font(R.font.dmsans_regular),
    Font(R.font.dmsans_medium, FontWeight.Medium),
    Font(R.font.dmsans_bold, FontWeight.Bold),
)

/**
 * Heading family with regular and bold faces. WeatherTheme pairs it with Bold for the display,
 * headline and title styles it overrides.
 */
private val HeadingFont = FontFamily(
    Font(R.font.manrope_regular),
    Font(R.font.manrope_bold, FontWeight.Bold),
)

/** Picks the German or English text depending on the current app language. */
fun w(de: String, en: String): String = if (AppLanguage.current == "de") de else en

/**
 * Applies a fixed dark colour scheme built from the brand palette. Typography is made by copying
 * Material defaults with the two font families, and roles not set here keep the library defaults.
 * There is no light variant, so the look does not follow the system theme.
 */
@Composable
fun WeatherTheme(content: @Composable () -> Unit) {
    // base supplies sizes and line heights. Each override copies it and changes only the family,
    // weight, letter spacing or, for displayLarge, the size.
    val base = Typography()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = brandLilac, onPrimary = Color(0xFF211340),
            primaryContainer = Color(0xFF30244D), onPrimaryContainer = brandLilac,
            secondaryContainer = Color(0xFF30244D), onSecondaryContainer = brandLilac,
            background = brandBackground, onBackground = brandInk,
            surface = brandSurface, onSurface = brandInk,
            surfaceVariant = brandRaised, onSurfaceVariant = brandMuted,
            outline = Color(0xFF756C88), outlineVariant = brandBorder,
            surfaceContainer = brandSurface, surfaceContainerHigh = brandRaised,
        ),
        typography = Typography(
            displayLarge = base.displayLarge.copy(
                fontFamily = HeadingFont,
                fontWeight = FontWeight.Bold,
                fontSize = 68.sp,
                letterSpacing = (-3).sp,
                lineHeight = 76.sp,
            ),
            headlineLarge = base.headlineLarge.copy(
                fontFamily = HeadingFont,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1.1).sp,
            ),
            headlineSmall = base.headlineSmall.copy(
                fontFamily = HeadingFont,
                fontWeight = FontWeight.Bold,
            ),
            titleLarge = base.titleLarge.copy(
                fontFamily = HeadingFont,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.55).sp,
            ),
            titleMedium = base.titleMedium.copy(
                fontFamily = HeadingFont,
                fontWeight = FontWeight.Bold,
            ),
            bodyLarge = base.bodyLarge.copy(fontFamily = BodyFont),
            bodyMedium = base.bodyMedium.copy(fontFamily = BodyFont),
            bodySmall = base.bodySmall.copy(fontFamily = BodyFont),
            labelLarge = base.labelLarge.copy(fontFamily = BodyFont),
            labelMedium = base.labelMedium.copy(fontFamily = BodyFont),
            labelSmall = base.labelSmall.copy(fontFamily = BodyFont),
        ),
        content = content,
    )
}

/**
 * Root screen. The three flows are collected with lifecycle awareness, so collection pauses while
 * the activity is below STARTED. tabState and selectedWarning are hoisted here and passed as
 * holders rather than values, so the tab bar and the content read and write the same selection.
 */
@Composable
fun WeatherApp(
    vm: WeatherViewModel = viewModel(),
    updater: UpdateViewModel = viewModel(),
    warningPlace: String? = null,
    onWarningOpened: () -> Unit = {},
    interactiveUpdate: Boolean = false,
    onInteractiveUpdateConsumed: () -> Unit = {},
) {
    // The State holders are kept alongside the delegated values because WeatherAppContent takes
    // the holders themselves.
    val weatherState = vm.state.collectAsStateWithLifecycle()
    val settingsState = vm.settings.collectAsStateWithLifecycle()
    val updateStateHolder = updater.state.collectAsStateWithLifecycle()
    val state by weatherState
    val settings by settingsState
    val updateState by updateStateHolder
    // The tab index survives rotation and saved-state restore. The warning selection uses plain
    // remember and resets in those cases.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    var tab by tabState
    val selectedWarning = remember { mutableStateOf<JSONObject?>(null) }
    // Runs automatic updating once on first composition, and again whenever one of the three
    // settings it depends on changes.
    LaunchedEffect(settings.autoUpdates, settings.updateServer, settings.updateChannel) {
        updater.automatic(settings)
    }
    // While the activity asks for an interactive update, a check starts on entry and again if the
    // server or channel changes. The dialog stays until it calls onInteractiveUpdateConsumed,
    // which clears openUpdates in MainActivity.
    if (interactiveUpdate) {
        LaunchedEffect(settings.updateServer, settings.updateChannel) {
            updater.check(settings)
        }
        UpdateDialog(settings, updateState, updater, vm::save, onInteractiveUpdateConsumed)
    }
    // Opening a warning for a saved place selects it and switches to the warnings tab.
    LaunchedEffect(warningPlace) {
        // Only the saved list held in state when the effect starts is searched. A warning for a
        // place that is not saved selects nothing and leaves the tab as it is. Index 2 is the
        // warnings tab.
        state.saved.firstOrNull { it.place.key == warningPlace }?.place?.let {
            vm.select(it)
            tab = 2
        }
        // The callback clears warningPlace even when no place matched. The key then returns to
        // null, so a later intent naming the same place restarts the effect.
        if (warningPlace != null) onWarningOpened()
    }
    // Units from settings are provided to everything below. Dashboard and its cards read
    // LocalWeatherUnits instead of taking settings as a parameter.
    CompositionLocalProvider(LocalWeatherUnits provides settings.units) {
        // Cutout and keyboard padding wrap the whole scaffold, because the activity draws edge to
        // edge.
        Scaffold(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.displayCutout)
                .imePadding(),
            bottomBar = { WeatherAppTabBarContent(tabState, selectedWarning)() },
            content = { padding ->
                WeatherAppContent(vm, tabState, updater, weatherState, settingsState, selectedWarning, updateStateHolder)(padding)
            },
        )
    }
}

/**
 * Rounded, bordered surface used for every card. The title line is dropped when the title is
 * blank, so callers can pass an empty string and put their own heading inside content.
 */
@Composable
fun CardBlock(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = Surface(
    modifier.fillMaxWidth(),
    shape = RoundedCornerShape(22.dp),
    color = brandSurface,
    border = BorderStroke(1.dp, brandBorder),
) {
    Column(
        Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (title.isNotBlank()) Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/**
 * Rounds to the nearest whole number and appends the suffix. Null, NaN or infinite input gives a
 * dash. For example, 21.6 with "°" gives "22°", and -0.4 gives "0°" because the value becomes the
 * integer 0.
 */
fun formatted(value: Double?, suffix: String = "") =
    value?.takeIf { it.isFinite() }?.roundToInt()?.toString()?.plus(suffix) ?: "—"

/**
 * Maps a numeric weather code to a localized label. Codes outside every listed value fall through
 * to a dash, including the -1 that callers pass for a missing code. For example, 2 gives Partly
 * cloudy and 63 falls in the 51..67 range and gives Rain.
 */
fun condition(code: Int) = when (code) {
    0 -> w("Klar", "Clear")
    1, 2 -> w("Leicht bewölkt", "Partly cloudy")
    3 -> w("Bewölkt", "Overcast")
    45, 48 -> w("Nebel", "Fog")
    in 51..67 -> w("Regen", "Rain")
    in 71..77 -> w("Schnee", "Snow")
    in 80..82 -> w("Regenschauer", "Rain showers")
    85, 86 -> w("Schneeschauer", "Snow showers")
    in 95..99 -> w("Gewitter", "Thunderstorm")
    else -> "—"
}

/**
 * Formats epoch seconds in the given zone ID using the app language's locale. An unknown zone ID
 * or a bad pattern throws inside runCatching and yields a dash.
 */
fun time(epoch: Long, zone: String, pattern: String = "HH:mm", twelveHour: Boolean = false) =
    runCatching {
        // Only the exact substring HH:mm is swapped. The default pattern becomes h:mm a, while day
        // patterns such as EEE, dd.MM. pass through unchanged.
        val formatPattern = if (twelveHour) pattern.replace("HH:mm", "h:mm a") else pattern
        Instant.ofEpochSecond(epoch).atZone(ZoneId.of(zone))
            .format(DateTimeFormatter.ofPattern(formatPattern, Locale.forLanguageTag(AppLanguage.current)))
    }.getOrDefault("—")

/**
 * Main weather screen for the selected place. Search text, location progress, location errors and
 * the pending CancellationSignal live in composition state. Every path that selects a place by
 * hand cancels that signal first, so a late location fix cannot replace the user's choice.
 */
@Composable
fun Dashboard(s: WeatherState, vm: WeatherViewModel) {
    var query by remember { mutableStateOf("") }
    val context = LocalContext.current
    val locationError = remember { mutableStateOf<String?>(null) }
    val locating = remember { mutableStateOf(false) }
    val cancellation = remember { mutableStateOf<CancellationSignal?>(null) }
    val scope = rememberCoroutineScope()
    // Cancels a pending fix when the dashboard leaves composition. The request is dropped, and a
    // result already on its way is ignored by useLocation.
    DisposableEffect(Unit) {
        onDispose { cancellation.value?.cancel() }
    }
    // Either permission being granted is enough to try a fix. Denying both only shows a message.
    val requester = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) locate(context, locationError, locating, cancellation, scope, vm)
        else locationError.value = w(
            "Standortzugriff abgelehnt. Ort suchen.",
            "Location access denied. Search for a city.",
        )
    }
    // Gives up on a location fix after 20 seconds.
    LaunchedEffect(locating.value) {
        // The effect is keyed on locating.value, so clearing the flag elsewhere cancels this
        // delay. The second check confirms a fix is still pending when the wait ends.
        if (locating.value) {
            delay(20_000)
            if (locating.value) {
                // Cancelling also marks the signal as cancelled, so a fix that arrives after the
                // timeout is discarded by useLocation.
                cancellation.value?.cancel()
                locating.value = false
                locationError.value = w(
                    "Standort dauert zu lange. Ort suchen.",
                    "Location timed out. Search for a city.",
                )
            }
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(
                painterResource(R.drawable.ghost),
                null,
                Modifier.size(36.dp),
            )
            WeatherWordmark(
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            SavePlaceButton(s, vm::toggleSaved)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each keystroke updates the local text and also calls vm.search, so the results
            // follow the text as it is typed.
            OutlinedTextField(
                query,
                { query = it; vm.search(it) },
                Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text(w("Ort suchen", "Search for a city")) },
                leadingIcon = { Icon(Icons.Rounded.Search, null) },
                shape = RoundedCornerShape(50),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = brandRaised,
                    unfocusedContainerColor = brandSurface,
                    unfocusedBorderColor = brandBorder,
                ),
            )
            // The button is disabled while a fix is pending, so it cannot start overlapping
            // requests.
            FilledTonalIconButton(
                {
                    // Only coarse permission is checked here. If it is missing, both permissions
                    // are requested and locate runs from the result callback.
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        locate(context, locationError, locating, cancellation, scope, vm)
                    else requester.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                },
                Modifier.size(52.dp),
                enabled = !locating.value,
            ) { Icon(Icons.Rounded.LocationOn, w("Standort verwenden", "Use location")) }
        }
        if (locating.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        locationError.value?.let { Text(it) }
        if (s.searchError) Text(w("Suche nicht verfügbar", "Search unavailable"))
        s.results.forEach { place ->
            Surface(
                {
                    // The pending fix is cancelled before selecting, so a location result that
                    // arrives later is discarded rather than replacing the picked place.
                    cancellation.value?.cancel()
                    locating.value = false
                    vm.select(place)
                    query = ""
                },
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) { Text(place.name, Modifier.fillMaxWidth().padding(16.dp)) }
        }
        // Saved places follow the same rule: cancel any pending fix, clear progress, then select.
        SavedPlacesRow(s) {
            cancellation.value?.cancel()
            locating.value = false
            vm.select(it)
        }
        if (s.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The offline card shows whenever the last load failed. Its text depends on whether cached
        // data exists for the place, and Retry calls vm.refresh.
        if (s.error) CardBlock(w("Offline", "Offline")) {
            Text(
                w(
                    if (s.data == null) {
                        "Für diesen Ort sind keine gespeicherten Wetterdaten vorhanden."
                    } else {
                        "Gespeicherte Wetterdaten. Den Datenstand findest du auf der Wetterkarte."
                    },
                    if (s.data == null) {
                        "No cached weather is available for this location."
                    } else {
                        "Showing cached weather. See the weather card for the data timestamp."
                    },
                ),
                color = weatherWarning,
            )
            TextButton({ vm.refresh() }) { Text(w("Erneut versuchen", "Retry")) }
        }
        val data = s.data
        // Without data the card shows only the place name. The loading line is added only when the
        // offline card above is not already explaining the gap.
        if (data == null) {
            CardBlock(s.place.name) {
                if (!s.error) {
                    Text(w("Wetter wird geladen …", "Loading weather …"))
                }
            }
        } else {
            // Expects a payload whose forecast object holds current, hourly and daily sections.
            // The time zone falls back to UTC when absent.
            val forecast = data.getJSONObject("forecast")
            val current = forecast.getJSONObject("current")
            val hourly = forecast.getJSONObject("hourly")
            val daily = forecast.getJSONObject("daily")
            val zone = forecast.optString("timezone", "UTC")
            // fetchedAt is in milliseconds. Data older than 30 × 60,000 = 1,800,000 ms, which is
            // half an hour, counts as stale. A missing fetchedAt reads as 0, so such data is
            // always stale.
            val stale = System.currentTimeMillis() - data.optLong("fetchedAt") > 30 * 60_000
            val units = LocalWeatherUnits.current
            // The hour list is recomputed only when a new hourly or current object arrives, not on
            // every recomposition.
            val hours = remember(hourly, current) { forecastHours(hourly, current.optLong("time")) }
            // allHours asks forecastHours for the full range, from 0 up to Int.MAX_VALUE. The
            // daily list filters it per day with hoursOnDay.
            val allHours = remember(hourly) { forecastHours(hourly, 0, Int.MAX_VALUE) }
            // Stale data gets no change cue. The current time is passed in epoch seconds, that is
            // milliseconds divided by 1,000, together with the zone and the clock format.
            val changeCue = if (stale) null else nextWeatherChange(
                hours,
                current.optInt("weather_code", -1),
                System.currentTimeMillis() / 1_000,
                zone,
                units.twelveHour,
            )
            val currentCard = @Composable {
                CardBlock("") {
                    Text(
                        s.place.name,
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(weatherIcon(current.optInt("weather_code", -1)), null, Modifier.size(82.dp))
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                formatted(current.number("temperature_2m"), "°"),
                                style = MaterialTheme.typography.displayLarge,
                            )
                            Text(condition(current.optInt("weather_code", -1)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
                            Text(
                                w("Gefühlt ", "Feels like ") +
                                    formatted(current.number("apparent_temperature"), "°"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                w(
                                    if (stale) "Gespeicherte Werte" else "Live",
                                    if (stale) "Cached values" else "Live",
                                ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            if (changeCue != null) {
                                Text(
                                    changeCue,
                                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    Text(
                        w("Wind ", "Wind ") +
                            formatted(current.number("wind_speed_10m"), " ${units.windUnit}") + " · " +
                            w("Regen ", "Rain ") +
                            formatted(current.number("precipitation"), " mm") + " · " +
                            w("Luftfeuchte ", "Humidity ") +
                            formatted(current.number("relative_humidity_2m"), "%"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        w("Aktualisiert ", "Updated ") +
                            time(data.optLong("fetchedAt") / 1_000, zone, twelveHour = units.twelveHour),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    SavePlaceButton(s, vm::toggleSaved)
                }
            }
            // At 640 dp or wider, the hero content and the hourly forecast sit side by side with
            // equal weight. Narrower screens stack them.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                if (maxWidth >= 640.dp) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // DashboardHeroContent returns a composable lambda, which the trailing ()
                        // invokes at once.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { DashboardHeroContent(s, current, stale, data, zone, units, changeCue, vm)() }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            HourlyForecast(hours, zone)
                        }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        DashboardHeroContent(s, current, stale, data, zone, units, changeCue, vm)()
                        HourlyForecast(hours, zone)
                    }
                }
            }
            // Holds the timestamp of the single open day, so at most one day is expanded. Keying
            // it by the place key collapses it when the place changes.
            var expandedDay by rememberSaveable(s.place.key) { mutableStateOf<Long?>(null) }
            CardBlock(w("7 Tage", "7 days")) {
                val times = daily.getJSONArray("time")
                val codes = daily.getJSONArray("weather_code")
                val mins = daily.getJSONArray("temperature_2m_min")
                val maxs = daily.getJSONArray("temperature_2m_max")
                // Low and high span the whole list, using only finite daily values. Each
                // ForecastDay gets them alongside its own min and max. Both are null when no day
                // has a finite value.
                val low = (0 until times.length()).map { mins.optDouble(it) }.filter(Double::isFinite).minOrNull()
                val high = (0 until times.length()).map { maxs.optDouble(it) }.filter(Double::isFinite).maxOrNull()
                for (index in 0 until times.length()) {
                    // A divider separates rows and is never drawn above the first one.
                    if (index > 0) HorizontalDivider(color = brandBorder)
                    val dayTimestamp = times.getLong(index)
                    val expanded = expandedDay == dayTimestamp
                    // Tapping the open row sets null and collapses it. Tapping another row
                    // replaces the open timestamp.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable { expandedDay = if (expanded) null else dayTimestamp },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.weight(1f)) {
                            // A missing weather code becomes -1 and shows a dash label. Missing
                            // temperatures come through as NaN.
                            ForecastDay(
                                time(dayTimestamp, zone, "EEE, dd.MM."),
                                codes.optInt(index, -1),
                                mins.optDouble(index),
                                maxs.optDouble(index),
                                low,
                                high,
                            )
                        }
                        Icon(
                            if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                            if (expanded) {
                                w("Stunden ausblenden", "Hide hours")
                            } else {
                                w("Stunden anzeigen", "Show hours")
                            },
                            Modifier.padding(start = 6.dp).size(18.dp),
                            tint = brandLilac,
                        )
                    }
                    if (expanded) {
                        // Only the hours of the expanded day are filtered out of allHours. They
                        // get their own heading using the full weekday name.
                        val dayHours = hoursOnDay(allHours, dayTimestamp, zone)
                        HourlyForecast(dayHours, zone, time(dayTimestamp, zone, "EEEE, dd.MM."))
                    }
                }
            }
            // Air data is optional. Without the air object, aqi and the PM values are null and
            // show as a dash.
            val air = data.optJSONObject("air")
            val currentAir = air?.optJSONObject("current")
            val aqi = currentAir?.number("european_aqi")
            // UV is the first daily entry's maximum. A missing or non-numeric entry reads as NaN
            // and is turned into null.
            val uv = daily.getJSONArray("uv_index_max").optDouble(0).takeIf(Double::isFinite)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CardBlock(w("UV-Index", "UV index"), Modifier.weight(1f)) {
                    Text(
                        uv?.let { "%.1f".format(it) } ?: "—",
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    Text(
                        w("Tagesmaximum", "Daily maximum"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                CardBlock(w("Luftqualität", "Air quality"), Modifier.weight(1f)) {
                    Text(
                        formatted(aqi),
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    Text("European AQI", style = MaterialTheme.typography.bodySmall)
                    // Bands include their upper limit. For example, 20 is Good, 35 is Fair, 60 is
                    // Moderate and 81 is Very poor.
                    Text(
                        when {
                            aqi == null -> w("Nicht verfügbar", "Unavailable")
                            aqi <= 20 -> w("Gut", "Good")
                            aqi <= 40 -> w("Ordentlich", "Fair")
                            aqi <= 60 -> w("Mäßig", "Moderate")
                            aqi <= 80 -> w("Schlecht", "Poor")
                            else -> w("Sehr schlecht", "Very poor")
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            CardBlock(w("Luft & Sonne", "Air & sun")) {
                Text(
                    "PM2.5: " +
                        formatted(currentAir?.number("pm2_5"), " µg/m³") +
                        " · PM10: " +
                        formatted(currentAir?.number("pm10"), " µg/m³"),
                )
                // Sunrise and sunset come from the first daily entry. A missing entry reads as 0.
                val sunrise = daily.getJSONArray("sunrise").optLong(0)
                val sunset = daily.getJSONArray("sunset").optLong(0)
                Daylight(sunrise, sunset, zone)
                Text("Open-Meteo · CAMS", style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Turns a location fix into a selected place. The country lookup runs inside the coroutine. Only
 * if the request was not cancelled in the meantime does it clear the progress flag and select a
 * Place labelled as the current location, with the fix's coordinates.
 */
internal fun useLocation(
    scope: CoroutineScope,
    context: Context,
    model: WeatherViewModel,
    locating: MutableState<Boolean>,
    location: Location,
    request: CancellationSignal,
) {
    scope.launch {
        val country = countryAt(context, location.latitude, location.longitude)
        // The signal is cancelled when another place was picked, the fix timed out, a newer
        // request replaced it, or the dashboard left composition. Returning here stops the old
        // result from overriding any of those.
        if (request.isCanceled) return@launch
        locating.value = false
        model.select(
            Place(
                w("Aktueller Standort", "Current location"),
                location.latitude,
                location.longitude,
                country,
            ),
        )
    }
}

/**
 * Starts one location fix. It prefers GPS, falls back to the network provider, and reports an
 * error if neither is enabled. On Android 11 and later it uses getCurrentLocation, and older
 * versions use a single-update listener that is removed on cancel or when the provider is turned
 * off.
 */
private fun locate(
    context: Context,
    error: MutableState<String?>,
    locating: MutableState<Boolean>,
    cancellation: MutableState<CancellationSignal?>,
    scope: CoroutineScope,
    model: WeatherViewModel,
) {
    val manager = context.getSystemService(LocationManager::class.java)
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstOrNull(manager::isProviderEnabled)
    if (provider == null) {
        error.value = w("Standort in Android aktivieren.", "Enable location in Android.")
        return
    }
    // locating is set before the request, so the timeout effect in Dashboard starts counting now.
    locating.value = true
    error.value = null
    // The previous signal is cancelled and replaced, so only the latest request can deliver a
    // result.
    cancellation.value?.cancel()
    val signal = CancellationSignal()
    cancellation.value = signal
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The callback runs on the main executor, so the Compose state writes happen on the
            // main thread. A null location means the provider had no fix to give.
            manager.getCurrentLocation(provider, signal, context.mainExecutor) { location ->
                if (location != null) {
                    useLocation(scope, context, model, locating, location, signal)
                } else {
                    locating.value = false
                    error.value = w(
                        "Kein Standort verfügbar. Bitte Ort suchen.",
                        "Location unavailable. Please search for a city.",
                    )
                }
            }
        } else {
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    useLocation(scope, context, model, locating, location, signal)
                }

                override fun onProviderDisabled(provider: String) {
                    // If the provider is turned off while waiting, the listener is removed and the
                    // user is told to enable location.
                    manager.removeUpdates(this)
                    locating.value = false
                    error.value = w("Standort in Android aktivieren.", "Enable location in Android.")
                }
            }
            // Updates are delivered on the main looper. The cancel listener is attached right
            // after, so a timeout or a manual pick removes the listener.
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            signal.setOnCancelListener { manager.removeUpdates(listener) }
        }
    } catch (_: SecurityException) {
        // Permission can be revoked between the check and this call. The SecurityException ends
        // the attempt with a message and clears progress.
        locating.value = false
        error.value = w("Standortberechtigung fehlt.", "Location permission missing.")
    }
}
