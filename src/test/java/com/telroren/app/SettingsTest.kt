package com.telroren.app

import android.app.LocaleManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// AndroidViewModelFactory keeps the first test's Application in a static: a later test's view
// models would read and write that one's preferences.
fun ComposeTestRule.tab(label: String) = onNode(hasText(label) and isSelectable()).performClick().also { waitForIdle() }
// Network replies and stored settings arrive on other threads: wait in real time.
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    // Runs up to 200 rounds of idling, checking and sleeping 50 ms, which is about 10 s plus idle
    // time. It returns at the first check that passes.
    repeat(200) { waitForIdle(); if (condition()) return; Thread.sleep(50) }
    throw AssertionError("condition not met")
}
/**
 * Takes the first node with the text, so a text shown more than once still works, and scrolls that
 * node into view before clicking.
 */
fun ComposeTestRule.tap(text: String) = onAllNodesWithText(text).onFirst().performScrollTo().performClick().also { waitForIdle() }
/**
 * onNodeWithText needs exactly one match, as inside a dialog.
 */
fun ComposeTestRule.press(text: String) = onNodeWithText(text).performClick().also { waitForIdle() } // in a dialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    // The app starts on a closed port, so the first forecast fails until the address is changed.
    @get:Rule(order = 0) val standIn = StandInRule { it.copy(server = "http://127.0.0.1:9/") }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun settingsTabChangesServerUnitsAndLanguage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            compose.tab("Settings")
            // The address field is the editable node whose text includes its "Server" label.
            val field = compose.onNode(hasSetTextAction() and hasText("Server"))
            // Neither an ftp address nor plain http to this host enables OK.
            for (bad in listOf("ftp://x", "http://example.com/")) {
                field.performScrollTo().performTextReplacement(bad)
                compose.onNodeWithText("OK").assertIsNotEnabled()
            }
            field.performTextReplacement(StandIn.server.url)
            compose.onNodeWithText("OK").assertIsEnabled()
            compose.tap("OK")
            val snapshots = WeatherSnapshots(standIn.context)
            // A stored snapshot for the selected place shows that the forecast loaded from the new
            // address.
            compose.waitFor { snapshots.read(snapshots.selected()) != null }
            // Each chip saves a copy of the settings it was shown with, so each waits for the last.
            for (chip in listOf("°F", "m/s", "12-hour")) {
                compose.tap(chip)
                compose.waitFor { compose.onAllNodes(hasText(chip) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            }
            compose.tab("Weather")
            val current = snapshots.read(snapshots.selected())!!.getJSONObject("forecast").getJSONObject("current")
            // Worked example: apparent_temperature 20.0 gives 20.0 × 1.8 + 32 = 68°, and
            // wind_speed_10m 36 gives 36 / 3.6 = 10 m/s.
            val fahrenheit = (current.getDouble("apparent_temperature") * 1.8 + 32).roundToInt()
            compose.onAllNodesWithText("$fahrenheit°").onFirst().assertExists()
            compose.onAllNodesWithText("${(current.getDouble("wind_speed_10m") / 3.6).roundToInt()} m/s").onFirst().assertExists()
            // With the 12-hour chip on, the update time ends in AM or PM, so "M · Open-Meteo"
            // matches.
            compose.onNodeWithText("M · Open-Meteo", substring = true).assertExists() // "… 3:05 PM · Open-Meteo"

            // The system answers a new app locale with a configuration change: the activity is
            // made again, which Robolectric leaves to the test.
            compose.tab("Settings")
            // Each language is chosen, checked as the app locale tag, and then its labels are
            // checked after recreation. English comes last, so the app ends in English.
            for ((chip, tag, texts) in listOf(Triple("Deutsch", "de", listOf("Einstellungen", "Sprache", "Einheiten", "Nach Updates suchen")), Triple("English", "en", listOf("Settings", "Language", "Units", "Check for updates")))) {
                compose.tap(chip)
                it.onActivity { a -> assertEquals(tag, a.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()) }
                it.recreate()
                texts.forEach { t -> compose.onAllNodesWithText(t).onFirst().assertExists() }
            }
            // After English is restored, no German label remains.
            compose.onNodeWithText("Sprache").assertDoesNotExist()
        }
    }

    @Test
    fun warningThresholdStaysAfterRestart() {
        val snapshots = WeatherSnapshots(standIn.context)
        // With a single saved place, single() can read that place's threshold.
        snapshots.savePlaces(listOf(SavedPlace(Place("Novi Sad", 45.25, 19.84, "RS"))))
        // Each pick runs in its own launch, so the second launch shows the chip value the first
        // one stored.
        fun pick(from: String, to: String) = ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            compose.tab("Settings")
            compose.tap(from)
            compose.tap(to)
            compose.onAllNodesWithText(to).onFirst().assertExists()
        }
        pick("Off", "Yellow+")
        // Yellow+ is stored as 2, and Off is stored as 0.
        assertEquals(2, snapshots.saved().single().minimumWarning)
        pick("Yellow+", "Off")
        assertEquals(0, snapshots.saved().single().minimumWarning)
    }

    @Test
    fun serverAddressRules() {
        for (ok in listOf("https://weather.example/", "http://localhost:8080/", "http://127.0.0.1:1/", "http://[::1]:1/", "http://10.0.2.2/"))
            assertTrue(ok, WeatherPreferences.validEndpoint(ok))
        // Rejected: another scheme, a missing trailing slash, user info, a query, a fragment, text
        // that is not a URL, and the empty string.
        for (bad in listOf("ftp://x", "http://example.com", "https://user@weather.example/", "https://weather.example/?a=1", "https://weather.example/#x", "not a url", ""))
            assertFalse(bad, WeatherPreferences.validEndpoint(bad))
        val fallback = WeatherPreferences.endpoint(null)
        assertEquals(fallback, WeatherPreferences.endpoint("http://203.0.113.10:4100/"))
        assertEquals(fallback, WeatherPreferences.endpoint(" https://203.0.113.10:4100// "))
        assertEquals("http://127.0.0.1:1/", WeatherPreferences.endpoint("http://127.0.0.1:1/"))
    }
}
