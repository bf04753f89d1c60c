/*
 * Robolectric tests for the journey weather screen. The screen takes its points as a JSON array
 * string in the "suite.points" extra and takes an optional path of [lon, lat] vertices in
 * "suite.path". Each test reads the screen by waiting for a text node that contains a prefix and
 * then taking that node's text. The cases cover opening the screen from another activity, the
 * weather line for each point, warnings matched along the path, inputs that make the activity
 * finish at once, an unreachable server, and the limits of validJourneyPoints.
 */
package com.telroren.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.telroren.standin.zoneAt
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JourneyTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * One hour in milliseconds. Point times are the current time plus whole hours, so the expected
     * lines do not depend on the day the test runs.
     */
    private val hour = 3_600_000L
    /**
     * Builds the five keys a journey point carries. Country defaults to "DE", which is the key of
     * the warning feed in the second test.
     */
    private fun point(label: String, lat: Double, lon: Double, at: Long, country: String = "DE") =
        JSONObject().put("label", label).put("lat", lat).put("lon", lon).put("at", at).put("country", country)

    private fun journey(points: JSONArray, path: String? = null) =
        Intent(standIn.context, JourneyWeatherActivity::class.java).putExtra("suite.points", points.toString()).putExtra("suite.path", path)

    /** The text of the line that starts with prefix, once it shows. */
    private fun line(prefix: String): String {
        // Polls for up to 15 s, then returns the first matching node's first text. If the wait
        // times out, waitUntil throws and the test fails.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
    }

    @Test
    fun openJourneyWeatherShowsEachPointsWeather() {
        val now = System.currentTimeMillis()
        // The departure point carries an extra "id" key. The return point lies 240 hours (ten
        // days) ahead, and the screen reports it as outside the forecast range.
        val points = JSONArray()
            .put(point("departure", 52.52, 13.41, now + hour).put("id", "x"))
            .put(point("event", 48.14, 11.58, now + 3 * hour))
            .put(point("return", 52.52, 13.41, now + 240 * hour))
        // A real started Activity lets openJourneyWeather call startActivity, and Robolectric
        // records the intent instead of launching it.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        openJourneyWeather(from, points)
        val started = shadowOf(from).nextStartedActivity
        assertEquals(JourneyWeatherActivity::class.java.name, started.component?.className)
        val copied = JSONArray(started.getStringExtra("suite.points"))
        // Only the five point keys are copied into the intent, so the departure's "id" is dropped.
        assertEquals(setOf("lat", "lon", "at", "label", "country"), copied.getJSONObject(0).keys().asSequence().toSet())
        ActivityScenario.launch<JourneyWeatherActivity>(started).use {
            val clock = outlookClock(now + hour, zoneAt(13.41))
            assertTrue(Regex("Departure · $clock · -?\\d+°C · \\d+% rain").matches(line("Departure · ")))
            assertTrue(line("At the event · ${outlookClock(now + 3 * hour, zoneAt(11.58))} · ").endsWith("% rain"))
            assertTrue(line("Return · ").endsWith(" · Outside the forecast range"))
        }
    }

    @Test
    fun pathGoesInPostBodyAndMatchesWarningsAlongIt() {
        val square = JSONArray("[[[9,50],[10,50],[10,51],[9,51],[9,50]]]")
        // The feed is keyed by country code, and "DE" matches the points' default country. The
        // square spans lon 9–10 and lat 50–51.
        StandIn.warnings.writeText(JSONObject().put("DE", JSONObject().put("items", JSONArray().put(JSONObject()
            .put("type", 0).put("level", 2).put("headline", "Storm on the way").put("area", "Hesse")
            .put("geometry", JSONObject().put("type", "Polygon").put("coordinates", square))))).toString())
        val now = System.currentTimeMillis()
        val points = JSONArray().put(point("departure", 52.52, 13.41, now + hour)).put(point("event", 48.14, 11.58, now + 6 * hour))
        // Only the path's middle vertex ([lon, lat]) lies in the warning's area.
        ActivityScenario.launch<JourneyWeatherActivity>(journey(points, "[[13.41,52.52],[9.5,50.5],[11.58,48.14]]")).use {
            // The headline can only appear if the warning matched through the path, since neither
            // point lies in the square.
            line("Storm on the way")
            line("Departure · ")
        }
    }

    @Test
    fun badInputClosesAndServerFailureShowsUnavailable() {
        val valid = JSONArray().put(point("departure", 52.52, 13.41, System.currentTimeMillis() + hour))
        // An empty points array, a path with a single vertex and a path that is not JSON each make
        // the activity finish during create().
        for (intent in listOf(journey(JSONArray()), journey(valid, "[[13.4,52.5]]"), journey(valid, "not json"))) {
            assertTrue(Robolectric.buildActivity(JourneyWeatherActivity::class.java, intent).create().get().isFinishing)
        }
        // Port 9 on localhost is closed, so the forecast request fails and the screen shows its
        // unavailable text.
        runBlocking { WeatherPreferences(standIn.context).save(WeatherSettings(server = "http://127.0.0.1:9/", updateServer = "http://127.0.0.1:9/")) }
        ActivityScenario.launch<JourneyWeatherActivity>(journey(valid)).use { line("Weather unavailable.") }
    }

    @Test
    fun validJourneyPointsRules() {
        val at = 1_800_000_000_000L
        val blank = point(" ", 10.0, 20.0, at)
        // A blank label passes as "Place", and the caller's point keeps its own label.
        assertNotNull(validJourneyPoints(JSONArray().put(blank).toString()))
        assertEquals(" ", blank.getString("label"))
        // Eight points are the most that are accepted; nine are rejected below.
        assertNotNull(validJourneyPoints(JSONArray(List(8) { point("p", 0.0, 0.0, at) }).toString()))
        // Rejected in turn: null, non-JSON text, an empty array, nine points, one valid point
        // padded with 8 000 spaces (so the limit applies to the raw text), latitude 91, longitude
        // 181, times one ms below 946_684_800_000 and one ms above 7_258_118_400_000, and a point
        // without "at".
        val rejected = listOf(
            null, "not json", "[]",
            JSONArray(List(9) { point("p", 0.0, 0.0, at) }).toString(),
            "[" + point("p", 0.0, 0.0, at) + " ".repeat(8_000) + "]",
            JSONArray().put(point("p", 91.0, 0.0, at)).toString(),
            JSONArray().put(point("p", 0.0, 181.0, at)).toString(),
            JSONArray().put(point("p", 0.0, 0.0, 946_684_799_999)).toString(),
            JSONArray().put(point("p", 0.0, 0.0, 7_258_118_400_001)).toString(),
            JSONArray().put(point("p", 0.0, 0.0, at).apply { remove("at") }).toString(),
        )
        // The assertion message is the case's first 40 characters, so a failure shows which input
        // was wrongly accepted.
        for (raw in rejected) assertNull(raw?.take(40), validJourneyPoints(raw))
    }
}
