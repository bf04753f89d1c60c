package com.telroren.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.telroren.standin.SharedPlacesProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SuitePlacesTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Sends the place as a JSON string under "place" and returns the id from the result bundle;
     * the two !! make the test fail at once if the provider returns nothing or no id.
     */
    private fun share(label: String, lat: Double, lon: Double, country: String) = standIn.context.contentResolver.call(sharedPlacesUri, "save", null,
        Bundle().apply { putString("place", JSONObject().put("label", label).put("lat", lat).put("lon", lon).put("country", country).toString()) })!!.getString("id")!!
    /**
     * Parses the "places" JSON array from the provider's "list" reply, in the provider's order.
     */
    private fun shared() = JSONArray(standIn.context.contentResolver.call(sharedPlacesUri, "list", null, null)!!.getString("places"))
    /**
     * Picks the index-th overflow button in node order and waits for idle, so the menu is composed
     * before its item is tapped.
     */
    private fun openMenu(index: Int, item: String) { compose.onAllNodesWithText("⋮")[index].performScrollTo().performClick(); compose.waitForIdle(); compose.tap(item) }

    @Test
    fun sharedPlacesPanelListsOpensEditsDeletesAndImports() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            compose.tab("Settings")
            // With no provider registered yet, the panel shows only this notice instead of a list.
            compose.onNodeWithText("The shared list requires SpoopyMaps on this device.").assertExists()

            // The sibling app arrives; its change notifications reload the list.
            Robolectric.setupContentProvider(SharedPlacesProvider::class.java, "com.spoopymaps.app.sharedplaces")
            // An empty country is allowed on a shared place.
            share("Harbour", 43.51, 16.44, "")
            // The returned id is kept for the later edit and delete checks.
            val summit = share("Summit", 46.5, 13.8, "AT")
            compose.waitFor { compose.onAllNodesWithText("Summit").fetchSemanticsNodes().isNotEmpty() }

            compose.tap("Harbour")
            // Tapping a shared place switches to the Weather tab.
            compose.onNode(hasText("Weather") and isSelected()).assertExists()
            val snapshots = WeatherSnapshots(standIn.context)
            assertEquals(Triple("Harbour", 43.51, 16.44), snapshots.selected().run { Triple(name, lat, lon) })
            // Waits until a snapshot is stored for the selected place, which shows the weather for
            // it was fetched.
            compose.waitFor { snapshots.read(snapshots.selected()) != null }

            compose.tab("Settings")
            // Two overflow buttons, one per shared place; index 1 is Summit because the list keeps
            // save order.
            compose.waitFor { compose.onAllNodesWithText("⋮").fetchSemanticsNodes().size == 2 }
            openMenu(1, "Edit")
            // The name field is the text-editable node whose text includes the "Name" label.
            compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Summit Hut")
            compose.press("Save")
            compose.waitFor { compose.onAllNodesWithText("Place saved.", substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.waitFor { compose.onAllNodesWithText("Summit Hut").fetchSemanticsNodes().isNotEmpty() }
            // Saved in place, under its id.
            assertEquals(2, shared().length())
            // Index 1 still holds Summit's id with the new label, so the edit replaced the entry
            // instead of appending one.
            assertEquals(summit to "Summit Hut", shared().getJSONObject(1).run { getString("id") to getString("label") })

            // Index 0 is Harbour.
            openMenu(0, "Delete")
            compose.press("Delete")
            compose.waitFor { compose.onAllNodesWithText("Harbour").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Place deleted.").assertExists()
            // Gone in the sibling app before the delete is confirmed: nothing is deleted here.
            openMenu(0, "Delete")
            // Removes Summit through the provider while the app's confirmation dialog is still
            // open.
            standIn.context.contentResolver.call(sharedPlacesUri, "delete", summit, null)
            compose.press("Delete")
            compose.waitFor { compose.onAllNodesWithText("The place is gone or owned by this app.").fetchSemanticsNodes().isNotEmpty() }

            // A place picked in a sibling app is imported into the saved places.
            compose.tap("Choose place from SpoopyMaps")
            scenario.onActivity {
                // Reads the intent started for a result without consuming it; it must name the
                // sibling's activity class.
                val request = shadowOf(it).peekNextStartedActivityForResult().intent
                assertEquals("com.spoopymaps.app.SuitePlacesActivity", request.component!!.className)
                // Delivers the sibling's answer as if that activity returned a place JSON under
                // "suite.place".
                shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("suite.place", """{"label":"Lake","lat":46.37,"lon":14.1,"country":"SI"}"""))
            }
            compose.waitForIdle()
            // The name typed in the dialog is the one saved.
            compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Lake Bled")
            compose.press("Save")
            compose.waitFor { snapshots.saved().any { it.place == Place("Lake Bled", 46.37, 14.1, "SI") } }
            compose.waitFor { compose.onAllNodesWithText("Lake Bled").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun suitePlacesActivityReturnsSavedPlace() {
        // Seeds two saved places before launch, so the picker lists them.
        WeatherSnapshots(standIn.context).savePlaces(listOf(SavedPlace(Place("Novi Sad", 45.25, 19.84, "RS")), SavedPlace(Place("Niš", 43.32, 21.9, "RS"))))
        ActivityScenario.launchActivityForResult(SuitePlacesActivity::class.java).use {
            compose.waitFor { compose.onAllNodesWithText("Niš").fetchSemanticsNodes().isNotEmpty() }
            compose.tap("Niš")
            // Tapping a place finishes the activity with RESULT_OK at once.
            assertEquals(Activity.RESULT_OK, it.result.resultCode)
            val place = suitePoint(it.result.resultData.getStringExtra("suite.place"))!!
            // The returned place, parsed back through suitePoint, serialises as lat, lon, label,
            // country in that order.
            assertEquals("""{"lat":43.32,"lon":21.9,"label":"Niš","country":"RS"}""", place.toString())
        }
    }

    @Test
    fun suitePointRules() {
        val point = suitePoint("""{"id":"x","label":"  Kotor  ","lat":42.42,"lon":18.77,"country":"me"}""")!!
        // The id is dropped, the label is trimmed, and the lowercase country "me" becomes an empty
        // country.
        assertEquals("""{"lat":42.42,"lon":18.77,"label":"Kotor","country":""}""", point.toString())
        // A 200-character label is cut to 120 characters.
        assertEquals(120, suitePoint("""{"label":"${"a".repeat(200)}","lat":0,"lon":0}""")!!.getString("label").length)
        // An uppercase country code is kept as given.
        assertEquals("ME", suitePoint("""{"label":"K","lat":0,"lon":0,"country":"ME"}""")!!.getString("country"))
        // Null, an empty string, an array, a blank or missing label, latitude 91, longitude -181,
        // a non-numeric latitude and an input padded with 2,500 spaces must all give null.
        for (bad in listOf(null, "", "[]", """{"label":"   ","lat":0,"lon":0}""", """{"label":"K","lat":91,"lon":0}""",
                """{"label":"K","lat":0,"lon":-181}""", """{"label":"K","lat":"NaN","lon":0}""", """{"lat":0,"lon":0}""",
                """{"label":"K","lat":0,"lon":0,"pad":"${" ".repeat(2_500)}"}"""))
            // The bad input itself is the failure message, so a failing case names itself.
            assertNull(bad, suitePoint(bad))
    }
}
