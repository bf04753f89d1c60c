/*
 * Compose UI tests of the weather dashboard against the server that StandInRule configures. They
 * cover the forecast and its hour details, city search and search failure, the location button,
 * saving places, offline use with a cached forecast, and a superseded first request. The last two
 * tests call forecastHours and nextWeatherChange directly, without UI. Most UI tests go through
 * launch(), which waits until "7 days" shows, and then poll with waitFor. setServer rewrites the
 * stored server URLs in the middle of a test to cut off or redirect requests.
 */
package com.telroren.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * The same application that standIn.context returns.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The condition holds when "no matching node" equals gone. So gone=false waits for at least
     * one match and gone=true waits for none, and waitUntil throws after 15 s.
     */
    private fun waitFor(text: String, substring: Boolean = false, gone: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() == gone
    }

    /**
     * A text can match several nodes, for example the search field and a result, so the first
     * match is used. It is scrolled into view before clicking.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    /**
     * The search field is the only node with a set-text action. Replacing its whole text lets a
     * later call shorten the query, as "be" becomes "b".
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun launch(): ActivityScenario<MainActivity> {
        return ActivityScenario.launch(MainActivity::class.java).also {
            // Moves the Compose clock 2 s past the intro. "7 days" then marks that the forecast
            // has loaded.
            compose.mainClock.advanceTimeBy(2_000)
            waitFor("7 days")
        }
    }

    /**
     * Stores the same URL as both the forecast and update server, with every other setting at its
     * default. runBlocking is needed because save suspends.
     */
    private fun setServer(url: String) = runBlocking { WeatherPreferences(app).save(WeatherSettings(server = url, updateServer = url)) }

    @Test
    fun weatherTabShowsPlaceForecastAndDayHours() {
        launch().use {
            // Belgrad is the place shown on a fresh start.
            for (text in listOf("Belgrad", "Hourly", "UV index", "Air quality", "Daylight", "Feels like")) waitFor(text, substring = true)
            // A tapped hour is selected and its details are shown below the strip.
            val hour = compose.onAllNodes(hasClickAction() and hasText(":00", substring = true))[1]
                .fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            // The detail line sits right below the strip, so scrolling to it shows the strip.
            compose.onNode(hasText(" · Feels like", substring = true)).performScrollTo()
            // The second clickable hour is tapped. It must become selected, and its detail line
            // starts with its time followed by " · ".
            compose.onNode(hasClickAction() and hasText(hour)).performClick().assertIsSelected()
            waitFor("$hour · ", substring = true)
            // The unmerged tree exposes the day labels as separate texts. The regex keeps the
            // first label shaped as a word, ", ", two digits, a dot, two digits and a dot.
            val day = compose.onAllNodesWithText(", ", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }.first { Regex("\\w+, \\d\\d\\.\\d\\d\\.").matches(it) }
            click(day)
            // A "Hide hours" control shows that the tapped day is now expanded.
            compose.onNodeWithContentDescription("Hide hours").assertExists()
            // The opened day's strip is titled with the full weekday.
            compose.onAllNodesWithText(day.substringAfter(", "), substring = true).fetchSemanticsNodes().size.let { assertEquals(2, it) }
        }
    }

    @Test
    fun searchPicksCityAndReportsFailure() {
        launch().use {
            // "be" is expected to list Berlin and Bergen. The one-letter query "b" clears the
            // list, and "ber" brings Berlin back.
            search("be")
            waitFor("Berlin, Berlin, Germany")
            waitFor("Bergen, Vestland, Norway")
            search("b")
            waitFor("Berlin, Berlin, Germany", gone = true)
            search("ber")
            waitFor("Berlin, Berlin, Germany")
            click("Berlin, Berlin, Germany")
            // Picking Berlin closes the suggestion list, so Bern disappears, while Berlin's name
            // stays on screen.
            waitFor("Bern, Bern, Switzerland", gone = true)
            compose.onAllNodesWithText("Berlin, Berlin, Germany").onFirst().assertExists()
            // After the stored server changes, the next search fails and the screen reports
            // "Search unavailable".
            setServer("http://127.0.0.1:9/")
            search("be")
            waitFor("Search unavailable")
        }
    }

    @Test
    fun useLocationSelectsFixOrAsksToEnable() {
        // Both permissions are granted up front, so the location button asks for a fix rather than
        // for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        launch().use { scenario ->
            // Each context has its own LocationManager; the dashboard asks the activity's.
            lateinit var manager: ShadowLocationManager
            scenario.onActivity { manager = shadowOf(it.getSystemService(LocationManager::class.java)) }
            // With GPS enabled, the click starts a request, and the simulated fix after it selects
            // "Current location".
            manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            compose.onNodeWithContentDescription("Use location").performClick()
            compose.waitForIdle()
            manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.2; longitude = 16.37; time = System.currentTimeMillis() })
            waitFor("Current location")
            // With both providers off, the same button asks the user to turn location on.
            manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
            compose.onNodeWithContentDescription("Use location").performClick()
            waitFor("Enable location in Android.")
        }
    }

    @Test
    fun starSavesPlaceWithItsTemperatureAndUnsaves() {
        launch().use {
            // Waiting for "Updated" lets the forecast load, so the saved place has a cached
            // temperature for its card.
            waitFor("Updated", substring = true)
            compose.onNodeWithContentDescription("Save city").performClick()
            // The saved place's card in the strip is clickable and carries the place name.
            val card = hasClickAction() and hasText("Belgrad")
            compose.waitUntil(10_000) { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
            // The strip's card shows the saved place's cached temperature.
            compose.onNode(card).assertIsSelected().assert(SemanticsMatcher("temperature") { node ->
                node.config[SemanticsProperties.Text].any { Regex("-?\\d+°").matches(it.text) }
            })
            // Selecting Berlin moves the selection off the card. Tapping the card switches back to
            // Belgrad, and removing it makes the card disappear.
            search("ber")
            waitFor("Berlin, Berlin, Germany")
            click("Berlin, Berlin, Germany")
            waitFor("Bern, Bern, Switzerland", gone = true)
            compose.onNode(card).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Berlin, Berlin, Germany").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithContentDescription("Remove saved city").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(card).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun offlineKeepsCacheAndRetryOrRefreshReloads() {
        // A server that is down until the test starts it on the reserved port.
        val port = ServerSocket(0).use { it.localPort }
        // A real forecast is stored as the last weather with fetchedAt set to 1000 ms after the
        // epoch, so the app starts offline with a cached forecast marked stale.
        val cached = runBlocking { WeatherGateway.forecast(StandIn.server.url, WeatherState().place, "en") }
        app.getSharedPreferences("last-weather", 0).edit().putString("data", cached.put("fetchedAt", 1_000L).toString()).commit()
        setServer("http://127.0.0.1:$port/")
        launch().use {
            waitFor("Offline")
            waitFor("Stale", substring = true)
            // The relay forwards each request's path and query to StandIn.server and returns that
            // body with status 200, so the port starts answering.
            val relay = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { exchange ->
                    val body = URL(StandIn.server.url.trimEnd('/') + exchange.requestURI).readBytes()
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                start()
            }
            // Retry reloads through the relay, which clears both the offline and the stale
            // notices.
            click("Retry")
            waitFor("Offline", gone = true)
            waitFor("Stale", substring = true, gone = true)
            // With the relay stopped, a refresh fails and shows "Offline" again while the cached
            // forecast stays on screen.
            relay.stop(0)
            compose.onNodeWithContentDescription("Refresh weather").performScrollTo().performClick()
            waitFor("Offline")
            compose.onNodeWithText("7 days").assertExists()
        }
    }

    @Test
    fun requestSupersededAtStartLeavesNoOfflineNotice() {
        // The first load asks the default server through the proxy, which holds the connection
        // until the stand-in's forecast shows and then drops it.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { proxy ->
            val closedPort = System.setProperty("https.proxyPort", proxy.localPort.toString())
            try {
                launch().use {
                    // accept() waits at most 1 s. Each connection is closed as soon as it arrives,
                    // and the sequence ends at the first timeout, when runCatching yields null.
                    proxy.soTimeout = 1_000
                    generateSequence { runCatching { proxy.accept() }.getOrNull() }.forEach { it.close() }
                    compose.waitForIdle()
                    // The dropped first request was superseded, so its failure must not surface as
                    // an offline notice.
                    compose.onNodeWithText("Offline").assertDoesNotExist()
                }
            } finally {
                System.setProperty("https.proxyPort", closedPort)
            }
        }
    }

    @Test
    fun forecastHoursStartAtCurrentHourAndFillGaps() {
        // There are four hours of times and temperatures but only two weather codes, and no
        // chance, feels-like or gust arrays.
        val hourly = JSONObject()
            .put("time", JSONArray(listOf(0L, 3_600L, 7_200L, 10_800L)))
            .put("temperature_2m", JSONArray(listOf(1.0, 2.0, 3.0, 4.0)))
            .put("weather_code", JSONArray(listOf(0, 3)))
        // At time 4000 s the list starts at the hour that contains it, 3600, and the count of 2
        // keeps 3600 and 7200. The code at index 2 is missing and becomes -1, and the missing
        // arrays give NaN.
        val hours = forecastHours(hourly, 4_000, 2)
        assertEquals(listOf(3_600L, 7_200L), hours.map { it.epoch })
        assertEquals(listOf(2.0, 3.0), hours.map { it.temperature })
        assertEquals(listOf(3, -1), hours.map { it.code })
        assert(hours.all { it.chance.isNaN() && it.feels.isNaN() && it.gust.isNaN() })
        // Starting from 0 with no count limit returns all four hours. An object without arrays
        // gives an empty list.
        assertEquals(4, forecastHours(hourly, 0, Int.MAX_VALUE).size)
        assertEquals(emptyList<ForecastHour>(), forecastHours(JSONObject(), 0))
    }

    @Test
    fun nextWeatherChangeNamesFirstDifferentLaterHour() {
        // Hours at 0 to 5 h UTC carry codes 0, 1, 2, -1, 61 and 0.
        val hours = listOf(0, 1, 2, -1, 61, 0).mapIndexed { i, code -> ForecastHour(i * 3_600L, 10.0, 0.0, code) }
        // The current hour, the same condition (1 and 2) and unknown codes are no change.
        assertEquals("Rain from 04:00", nextWeatherChange(hours, 1, 60, "UTC", false))
        // The boolean switches the time to the 12-hour clock.
        assertEquals("Rain from 4:00 AM", nextWeatherChange(hours, 1, 60, "UTC", true))
        // At 3 h the current code is 61. Hour 4 has the same code, so the first change is Clear at
        // hour 5.
        assertEquals("Clear from 05:00", nextWeatherChange(hours, 61, 3 * 3_600L, "UTC", false))
        // At 5 h no later hour exists, so there is no change to name.
        assertNull(nextWeatherChange(hours, 0, 5 * 3_600L, "UTC", false))
    }
}
