/*
 * Launches MainActivity under Robolectric with the Compose clock held, and checks that the intro
 * blocks taps on the tab bar. It then lets the intro finish and opens each tab in turn, checking
 * for a text that only that tab's screen shows. StandInRule runs at order 0, so the stored
 * settings already point at StandIn.server when the activity starts.
 */
package com.telroren.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun introThenEachTabOpensItsScreen() {
        // With autoAdvance off, animations move only when advanceTimeBy is called, so the intro
        // stays on screen while the first tap happens.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(300)
            // The intro lies over the app and swallows the tap.
            compose.onNodeWithText("Settings").performClick()
            compose.mainClock.advanceTimeBy(300)
            // "Language" appears only on the Settings screen, going by the list below, so its
            // absence means the tap did not switch tabs.
            compose.onNodeWithText("Language").assertDoesNotExist()
            // Hands the clock back so the intro can run to its end before the tabs are tapped.
            compose.mainClock.autoAdvance = true
            compose.waitForIdle()
            compose.onNodeWithText("Search for a city").assertExists()
            // Each pair is a tab label and a text its screen shows. Weather comes last, so the
            // walk ends back on the start screen.
            listOf("Radar" to "Coverage", "Alerts" to "Weather alerts", "Settings" to "Language", "Weather" to "Search for a city")
                .forEach { (tab, text) ->
                    compose.onNodeWithText(tab).performClick()
                    compose.onNodeWithText(text).assertExists()
                }
        }
    }
}
