/*
 * Tests the background warning check and the home-screen widget. Setting a saved place's warning
 * minimum enqueues or cancels unique periodic work. WeatherBackground.check posts one notification
 * per new warning that meets the place's minimum, and its tap opens that place's alerts. The
 * widget shows the selected place from WeatherSnapshots and follows the unit setting. The check()
 * helper clears the notification shade, runs one check and returns the titles it posted, so each
 * call reports only what that run added.
 */
package com.telroren.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * The application context from ApplicationProvider, cast so that WorkManager, the view model
     * and Robolectric shadows can use it.
     */
    private val app get() = standIn.context as Application
    private val nis = Place("Niš", 43.3209, 21.8958, "RS")
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private fun check(): List<String> {
        notifications.cancelAll()
        runBlocking { WeatherBackground.check(app) }
        return shadowOf(notifications).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
    }

    @Test
    fun thresholdSchedulesTheCheckAndOffCancelsIt() {
        val vm = WeatherViewModel(app)
        // single() fails if the unique work name holds no entry or more than one.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WeatherBackground.WORK).get().single()
        vm.toggleSaved(nis)
        // A minimum of 2 on a saved place is expected to enqueue work every 30 minutes that needs
        // a connected network. Setting the minimum back to 0 is expected to cancel it.
        vm.warningMinimum(nis, 2)
        assertTrue(work().state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        assertEquals(TimeUnit.MINUTES.toMillis(30), work().periodicityInfo?.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work().constraints.requiredNetworkType)
        vm.warningMinimum(nis, 0)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }

    @Test
    fun workerNotifiesOnceAndItsTapOpensAlertsForThePlace() {
        // Granted so that the worker may post on Android versions that gate notifications behind
        // this permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WeatherSnapshots(app).savePlaces(listOf(SavedPlace(nis, 2)))
        serveFeed("RS", warning("Storm over Niš", 3, 1, "RS-NI"))
        assertEquals(listOf("Storm over Niš"), check())
        // The tap intent is read here because the next check() cancels all notifications.
        val tap = shadowOf(shadowOf(notifications).allNotifications.single().contentIntent).savedIntent
        // A second run with the same feed posts nothing, so an announced warning is remembered and
        // not repeated.
        assertEquals(emptyList<String>(), check())
        // Launching with the saved tap intent must open the app with Niš selected and its alerts
        // shown.
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitForText("Selected location: Niš")
            compose.waitForText("For your location")
        }
    }

    @Test
    fun workerPostsCoveringCurrentWarningsAtTheMinimumOnlyOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val belgrad = WeatherSnapshots(app).selected()
        // Belgrad gets minimum 0 and Niš gets 2. Of the feed, only "yellow" is expected to post:
        // "minor" has level 1, "in Belgrad" is in RS-BG, and "expired" differs only by its extra
        // time arguments.
        WeatherSnapshots(app).savePlaces(listOf(SavedPlace(nis, 2), SavedPlace(belgrad, 0)))
        val feed = arrayOf(
            warning("minor", 1, 1, "RS-NI"), warning("in Belgrad", 4, 1, "RS-BG"),
            warning("expired", 4, 1, "RS-NI", -3, -1), warning("yellow", 2, 3, "RS-NI"),
        )
        // Notifications turned off: nothing is posted, nor recorded as announced.
        shadowOf(notifications).setNotificationsEnabled(false)
        serveFeed("RS", *feed)
        // Nothing is posted while notifications are disabled.
        assertEquals(emptyList<String>(), check())
        shadowOf(notifications).setNotificationsEnabled(true)
        // Once notifications are enabled, "yellow" appears, which shows the disabled run did not
        // mark it as announced.
        assertEquals(listOf("yellow"), check())
        serveFeed("RS", *feed, warning("red", 4, 2, "RS-NI"))
        // Adding "red" to the same feed posts only "red"; "yellow" is not announced twice.
        assertEquals(listOf("red"), check())
    }

    @Test
    fun widgetShowsTheSelectedPlaceInTheChosenUnitsAndOpensTheApp() {
        val snapshots = WeatherSnapshots(app)
        snapshots.select(nis)
        // The forecast is fetched directly and written to the snapshots, so the widget reads
        // cached data without the app running.
        val data = runBlocking { WeatherGateway.forecast(StandIn.server.url, nis, "en") }
        snapshots.write(nis, data)
        val celsius = data.getJSONObject("forecast").getJSONObject("current").getDouble("temperature_2m")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WeatherWidget::class.java, R.layout.weather_widget)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        assertEquals("Niš", text(R.id.widget_place))
        // With default settings the widget shows Celsius.
        assertEquals(formatted(celsius, "°"), text(R.id.widget_temperature))

        val vm = WeatherViewModel(app)
        // Switching to Fahrenheit updates the widget asynchronously. The loop idles the main
        // looper and sleeps for up to 10 s until the expected text shows. For example, 20 °C
        // becomes 20 × 1.8 + 32 = 68 °F.
        vm.save(WeatherSettings(StandIn.server.url, StandIn.server.url, units = WeatherUnits(fahrenheit = true)))
        val deadline = System.currentTimeMillis() + 10_000
        while (text(R.id.widget_temperature) != formatted(celsius * 1.8 + 32, "°") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(formatted(celsius * 1.8 + 32, "°"), text(R.id.widget_temperature))

        // Clicking the widget's root view fires its pending intent, and Robolectric records the
        // activity it starts.
        widgets.getViewFor(id).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
