/*
 * Robolectric tests for the radar tab of MainActivity, which shows a MapLibre map. Helpers find
 * the MapView by walking the window's view tree and read the map style on the main thread through
 * onMain. Frame times come from the radar JSON held in WeatherViewModel's state. The cases cover
 * stepping through and playing frames, the coverage and warning-area overlays, warning geometry
 * given inline or taken from a region table, centring on a warning from the Alerts tab, the error
 * text with the server down, and how a newly chosen frame is staged until its tiles load.
 */
package com.telroren.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.tile.TileOperation
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadarTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Labels and content descriptions are formatted in this zone so they match the text on screen.
     */
    private val zone = "Etc/GMT-1" // the stand-in's zone for Belgrade

    /**
     * Waits up to 10 s for the tab text to exist before clicking it. The scenario is kept so
     * onMain can use it.
     */
    private fun launch(tab: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(tab).performClick()
    }

    /**
     * onActivity runs the block on the main thread and returns only after it finishes, so the
     * captured value is set. The unchecked cast lets T be nullable.
     */
    private fun <T> onMain(block: (MainActivity) -> T): T { var value: T? = null; scenario.onActivity { value = block(it) }; @Suppress("UNCHECKED_CAST") return value as T }
    /**
     * Depth-first search: a MapView returns itself, a ViewGroup returns the first MapView found
     * among its children's subtrees, and any other view returns null.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }
    private val shownMap get() = onMain { it.window.decorView.mapView() }
    private val view get() = shownMap!!
    /**
     * Throws a null pointer error if no map is shown or if its style has not loaded yet.
     */
    private val style: Style get() = onMain { view.map.style!! }
    private fun layer(id: String): Layer? = style.getLayer(id)
    /**
     * Each frame has a source "radar-<time>" and a layer "radar-<time>-layer"; this lists only the
     * layers.
     */
    private val frameLayers get() = style.layers.keys.filter { it.startsWith("radar-") }

    /** Frame times of the radar reply the app holds, oldest first. */
    private fun frames(): List<Long> {
        // The radar reply arrives asynchronously, so the test waits until the view model holds it
        // before reading "frames".
        compose.waitUntil(10_000) { onMain { ViewModelProvider(it)[WeatherViewModel::class.java].state.value.radar } != null }
        val list = onMain { ViewModelProvider(it)[WeatherViewModel::class.java].state.value.radar!!.getJSONArray("frames") }
        return List(list.length()) { list.getJSONObject(it).getLong("time") }
    }

    /**
     * The visible label includes a weekday and a zone, while tapFrame finds a frame by the content
     * description that time() gives with its default format.
     */
    private fun label(epoch: Long) = time(epoch, zone, "EEE HH:mm z")
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tapFrame(epoch: Long) = compose.onNodeWithContentDescription(time(epoch, zone)).performClick()

    /**
     * Builds Polygon coordinates: one closed ring of five [lon, lat] points, with the first point
     * repeated last. For (20.0, 44.5, 1.0) it spans lon 20–21 and lat 44.5–45.5, with its centre
     * at (20.5, 45.0).
     */
    private fun square(lon: Double, lat: Double, size: Double) =
        JSONArray().put(JSONArray(listOf(listOf(lon, lat), listOf(lon + size, lat), listOf(lon + size, lat + size), listOf(lon, lat + size), listOf(lon, lat)).map(::JSONArray)))

    @Test
    fun radarTabShowsPlaysAndSwitchesLayers() {
        launch("Radar")
        val frames = frames()
        // The newest frame is the one shown first.
        waitForText(label(frames.last()))
        // The test uses frames 9 and 10, so the reply must hold at least eleven frames.
        tapFrame(frames[9])
        waitForText(label(frames[9]))
        // One click moves the speed chip from 1× to 2×.
        compose.onNodeWithText("1×").performClick()
        compose.onNodeWithText("2×").assertExists()
        // Playing from frame 9 steps to frame 10 and on to the newest frame. There it stops, and
        // the button reads "Play radar" again.
        compose.onNodeWithContentDescription("Play radar").performClick()
        waitForText(label(frames[10]))
        compose.waitUntil(10_000) { compose.onAllNodesWithText(label(frames.last())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Play radar").assertExists()
        // After playback, only the shown frame's layer remains.
        assertEquals(listOf("radar-${frames.last()}-layer"), frameLayers)

        // The first click adds the coverage raster source, and the second click removes it.
        compose.onNodeWithText("Coverage").performClick()
        compose.waitForIdle()
        assertTrue(style.sources["weather-coverage"] is RasterSource)
        compose.onNodeWithText("Coverage").performClick()
        compose.waitForIdle()
        assertEquals(null, style.sources["weather-coverage"])
        // With an empty feed, the warning-areas overlay shows this note; turning the overlay off
        // hides it.
        compose.onNodeWithText("No official warning areas in the feed.").assertExists()
        compose.onNodeWithText("Warning areas").performClick()
        compose.onNodeWithText("No official warning areas in the feed.").assertDoesNotExist()
    }

    @Test
    fun showMapOpensRadarWithTheWarningArea() {
        // One warning has its own polygon. The other names region "S1", whose polygon is looked up
        // in the country's "regions" table.
        val belgrade = JSONObject().put("level", 3).put("headline", "Storm").put("area", "Belgrade")
            .put("geometry", JSONObject().put("type", "Polygon").put("coordinates", square(20.0, 44.5, 1.0)))
        val elsewhere = JSONObject().put("level", 2).put("headline", "Rain").put("area", "South").put("areas", JSONArray().put("S1"))
        StandIn.warnings.writeText(JSONObject().put("RS", JSONObject()
            .put("items", JSONArray().put(belgrade).put(elsewhere))
            .put("regions", JSONObject().put("S1", JSONObject().put("type", "Polygon").put("coordinates", square(21.0, 42.5, 0.5))))).toString())
        launch("Radar")
        compose.waitUntil(10_000) { shownMap?.map?.style?.sources?.get("weather-warnings") != null }
        // Both polygons end up in the single geometry of the warnings source, so its coordinates
        // hold two entries.
        assertEquals(2, JSONObject((style.sources["weather-warnings"] as GeoJsonSource).geoJson).getJSONArray("coordinates").length())
        compose.onNodeWithText("No official warning areas in the feed.").assertDoesNotExist()

        compose.onNodeWithText("Alerts").performClick()
        // The first "Show map" belongs to the Belgrade warning, and the camera then centres on its
        // square at latitude 45.0.
        compose.onAllNodesWithText("Show map")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { shownMap?.map?.cameraPosition?.target?.latitude == 45.0 }
        val drawn = JSONObject((style.sources["weather-warnings"] as GeoJsonSource).geoJson).getJSONArray("coordinates")
        assertEquals(square(20.0, 44.5, 1.0).toString(), drawn.getJSONArray(0).toString())
        // After "Show map", only that warning's polygon is drawn.
        assertEquals(1, drawn.length())
        assertEquals(20.5, onMain { view.map.cameraPosition.target!!.longitude }, 1e-9)
        compose.onNodeWithText("Warning areas").performClick()
        compose.waitForIdle()
        // Turning warning areas off removes their layer.
        assertEquals(null, layer("weather-warnings-layer"))
    }

    @Test
    fun radarErrorShowsWithTheServerDown() {
        // Port 9 on localhost is closed, so the radar fetch fails.
        runBlocking { WeatherPreferences(standIn.context).save(WeatherSettings(server = "http://127.0.0.1:9/", updateServer = "http://127.0.0.1:9/")) }
        launch("Radar")
        waitForText("Radar data unavailable.")
    }

    @Test
    fun stagedFrameShowsOnlyOnceIdleWithoutTileErrors() {
        launch("Radar")
        val frames = frames()
        // Frame 4 loads normally, while frame 2 is made to fail below.
        val (newest, ok, failing) = Triple(frames.last(), frames[4], frames[2])
        waitForText(label(newest))
        // The layer of a shown frame has a raster opacity of 0.7.
        assertEquals(0.7f, layer("radar-$newest-layer")!!.properties["raster-opacity"])
        tapFrame(ok)
        waitForText(label(ok))
        // The shown frame's source and layer go once the next one shows.
        assertEquals(listOf("radar-$ok-layer"), frameLayers)
        assertEquals(listOf("radar-$ok"), style.sources.keys.filter { it.startsWith("radar-") })
        // The frame's source has a single tile URL template under the server's radar path.
        val tiles = (style.sources["radar-$ok"] as RasterSource).tileSet.tiles.single()
        assertEquals("${StandIn.server.url}radar/$ok/{z}/{x}/{y}.png", tiles)

        // A renderer reports a failed tile of the staged frame before it settles.
        onMain {
            // Inserted at index 0, this listener runs before the other idle listeners. It reports
            // a tile error for the staged frame's source to every tile listener.
            view.idleListeners.add(0, MapView.OnDidBecomeIdleListener {
                view.tileListeners.forEach { it.onTileAction(TileOperation.Error, 0, 0, 0, 0, 0, "radar-$failing") }
            })
        }
        tapFrame(failing)
        compose.waitForIdle()
        // Removed so that later idle events no longer report the error.
        onMain { view.idleListeners.removeAt(0) }
        compose.onNodeWithText(label(ok)).assertExists()
        // The failed frame stays staged at opacity 0, while the label and the visible layer stay
        // on frame 4.
        assertEquals(0f, layer("radar-$failing-layer")!!.properties["raster-opacity"])
        assertEquals(0.7f, layer("radar-$ok-layer")!!.properties["raster-opacity"])

        // Choosing the shown frame again drops the failed stage.
        tapFrame(ok)
        compose.waitForIdle()
        assertEquals(listOf("radar-$ok-layer"), frameLayers)
        compose.onNodeWithText(label(ok)).assertExists()
    }
}
