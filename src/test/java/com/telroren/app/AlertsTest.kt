package com.telroren.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A GeoJSON box polygon (west, south, east, north), with an optional hole box. */
fun box(w: Double, s: Double, e: Double, n: Double, hole: List<Double>? = null): JSONObject {
    fun ring(w: Double, s: Double, e: Double, n: Double) =
        JSONArray(listOf(listOf(w, s), listOf(e, s), listOf(e, n), listOf(w, n), listOf(w, s)).map(::JSONArray))
    val rings = JSONArray().put(ring(w, s, e, n))
    hole?.let { rings.put(ring(it[0], it[1], it[2], it[3])) }
    return JSONObject().put("type", "Polygon").put("coordinates", rings)
}

/** Belgrad's region and one far from it, in Niš. */
val rsRegions: JSONObject = JSONObject().put("RS-BG", box(20.0, 44.5, 21.0, 45.0)).put("RS-NI", box(21.5, 43.0, 22.5, 43.6))

/** A warning with onset and expiry in hours from now (null leaves them out). */
fun warning(headline: String, level: Int, type: Int, area: String, onset: Long? = -1, expires: Long? = 5): JSONObject {
    fun at(hours: Long) = OffsetDateTime.now(ZoneOffset.UTC).plusHours(hours).toString()
    return JSONObject().put("headline", headline).put("level", level).put("type", type).put("area", area)
        .put("areas", JSONArray().put(area)).putOpt("onset", onset?.let(::at)).putOpt("expires", expires?.let(::at))
}

fun serveFeed(country: String, vararg items: JSONObject, status: String = "available") =
    StandIn.warnings.writeText(JSONObject().put(country, JSONObject().put("status", status)
        .put("items", JSONArray(items.toList())).put("regions", rsRegions)).toString())

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun openAlerts() {
        compose.waitForIdle()
        compose.onNode(hasText("Alerts") and isSelectable()).performClick()
    }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun alertsTabSplitsSortsAndGroupsTheCountryFeed() {
        serveFeed(
            "RS",
            warning("Storm over Belgrad", 3, 1, "RS-BG").put("instruction", "Stay indoors").put("web", "https://example.org/w"),
            warning("Heat in Nis", 2, 5, "RS-NI"),
            warning("Old fog", 4, 4, "RS-BG", -5, -1),
            warning("Undated fog", 2, 4, "RS-NI", onset = null),
            warning("Rain first", 2, 10, "RS-NI", -2, 4),
            warning("Rain second", 2, 10, "RS-NI", -1, 6),
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            openAlerts()
            compose.waitForText("Storm over Belgrad")
            val order = listOf("For your location", "Storm over Belgrad", "Other warnings in the country", "Heat in Nis", "Start time unknown", "Undated fog")
            assertEquals(order, order.sortedBy(::top))
            compose.onNodeWithText("Old fog").assertDoesNotExist()
            compose.onNodeWithText("Stay indoors").assertExists()
            compose.onAllNodesWithText("Valid until", substring = true).onFirst().assertExists()
            compose.onNodeWithText("More information").assertExists()
            compose.onNodeWithText("2 alerts · 1 warning area").assertExists()
            compose.onNodeWithText("Rain first").assertDoesNotExist()
            compose.onNodeWithText("Show alerts").performScrollTo().performClick()
            compose.onNodeWithText("Rain first").assertExists()
            compose.onNodeWithText("Rain second").assertExists()
        }
    }

    @Test
    fun unsupportedAndStaleFeedsShowTheirNotices() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openAlerts()
            compose.waitForText("No warning feed is available", substring = true)
        }
        serveFeed("RS", status = "stale")
        ActivityScenario.launch(MainActivity::class.java).use {
            openAlerts()
            compose.waitForText("The warning feed is stale", substring = true)
        }
    }

    @Test
    fun currentItemsDropExpiredAndGroupsJoinOnlyOverlappingKinds() {
        val now = Instant.now()
        val items = JSONArray(listOf(
            warning("low", 1, 1, "A"), warning("gone", 4, 1, "A", -3, -1),
            warning("open end", 2, 1, "A", expires = null), warning("high", 3, 1, "A"),
        ))
        assertEquals(listOf("high", "open end", "low"), currentWarningItems(items, now).map { it.optString("headline") })

        fun titles(vararg warnings: JSONObject) = groupWarnings(warnings.toList()).map { g -> g.warnings.map { it.optString("headline") } }
        // Same type and overlapping: one group, whose areas are the distinct codes.
        val joined = groupWarnings(listOf(warning("w1", 2, 1, "A", -2, 2), warning("w2", 3, 1, "B", 0, 4), warning("w3", 1, 1, "A", -1, 3)))
        assertEquals(1, joined.size)
        assertEquals(3, joined[0].highestLevel)
        assertEquals(listOf("A", "B"), joined[0].areas)
        // Touching periods, another type and an undated warning each stand alone; higher groups
        // first, ties in onset order with the undated one first.
        assertEquals(
            listOf(listOf("t2"), listOf("other"), listOf("undated"), listOf("t1")),
            titles(warning("t1", 1, 1, "A", -2, 0), warning("t2", 3, 1, "A", 0, 2), warning("other", 2, 3, "A", -2, 2), warning("undated", 1, 1, "A", null, 2)),
        )
        // Type 0 joins by headline, ignoring case.
        assertEquals(listOf(listOf("Dust", "dust "), listOf("Smoke")), titles(warning("Dust", 2, 0, "A", -2, 2), warning("dust ", 1, 0, "A", -1, 2), warning("Smoke", 1, 0, "A", -1, 2)))
    }

    @Test
    fun polygonsComeFromOwnGeometryOrRegionsAndContainPlacesOutsideHoles() {
        val belgrad = Place("Belgrad", 44.8176, 20.4633, "RS")
        val byArea = warning("x", 2, 1, "RS-BG")
        assertEquals(1, warningPolygons(byArea, rsRegions).size)
        assertTrue(containsPlace(byArea, belgrad, rsRegions))
        assertFalse(containsPlace(warning("x", 2, 1, "RS-NI"), belgrad, rsRegions))
        assertTrue(warningPolygons(warning("x", 2, 1, "XX"), rsRegions).isEmpty())
        assertTrue(warningPolygons(byArea, null).isEmpty())
        // Own geometry wins over the listed areas.
        val own = warning("x", 2, 1, "RS-BG").put("geometry", box(21.5, 43.0, 22.5, 43.6))
        assertFalse(containsPlace(own, belgrad, rsRegions))
        // A MultiPolygon region gives each part; a place in a part's hole is outside.
        val parts = JSONArray().put(box(0.0, 0.0, 1.0, 1.0).getJSONArray("coordinates"))
            .put(box(20.0, 44.0, 21.0, 45.0, hole = listOf(20.4, 44.7, 20.5, 44.9)).getJSONArray("coordinates"))
        val multi = JSONObject().put("M", JSONObject().put("type", "MultiPolygon").put("coordinates", parts))
        val inMulti = warning("x", 2, 1, "M")
        assertEquals(2, warningPolygons(inMulti, multi).size)
        assertFalse(containsPlace(inMulti, belgrad, multi))
        assertTrue(containsPlace(inMulti, belgrad.copy(lon = 20.7), multi))
    }
}
