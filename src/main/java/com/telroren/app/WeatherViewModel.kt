/*
 * Holds the screen's weather state in a single StateFlow, seeded from stored snapshots so the
 * cached forecast for the selected place shows before any network call. Actions on the selected
 * place, saved places, search and radar each update that flow through copy(). Each network action
 * runs in its own job, and a new call cancels the previous one of the same kind. A successful main
 * refresh writes the snapshot, refreshes the widget and then refetches stale saved places. Changes
 * to the saved list reschedule the background work.
 */
package com.telroren.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telroren.app.i18n.AppLanguage
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class WeatherViewModel(app: Application) : AndroidViewModel(app) {
    val preferences = WeatherPreferences(app)
    /**
     * Eagerly shared: until the stored preferences emit, value is the default WeatherSettings(),
     * so early reads of server see that default.
     */
    val settings: StateFlow<WeatherSettings> = preferences.settings.stateIn(viewModelScope, SharingStarted.Eagerly, WeatherSettings())
    private val snapshots = WeatherSnapshots(app)
    private val initialPlace = snapshots.selected()
    /**
     * The initial place is read once; the state's data is that place's cached snapshot, or null if
     * none is stored.
     */
    private val mutable = MutableStateFlow(WeatherState(
        place = initialPlace,
        data = snapshots.read(initialPlace),
        saved = snapshots.saved(),
        savedForecasts = savedForecasts()
    ))
    val state: StateFlow<WeatherState> = mutable.asStateFlow()
    /**
     * Only one job of each kind may run at a time; each is cancelled before its replacement is
     * launched.
     */
    private var job: Job? = null
    private var favoritesJob: Job? = null
    private var searchJob: Job? = null
    private var radarJob: Job? = null

    /**
     * A StateFlow emits its current value on collect, so this also runs the first refresh at
     * startup; if the stored server differs from the default, a second refresh follows and cancels
     * the first.
     */
    init {
        // Reload the forecast whenever the configured server changes.
        viewModelScope.launch { settings.map { it.server }.distinctUntilChanged().collect { refresh() } }
    }

    /**
     * Places without a cached snapshot are dropped, so the map may have fewer entries than the
     * saved list.
     */
    private fun savedForecasts(): Map<String, JSONObject> =
        snapshots.saved().mapNotNull { item -> snapshots.read(item.place)?.let { item.place.key to it } }.toMap()

    fun save(s: WeatherSettings) {
        viewModelScope.launch {
            preferences.save(s)
            WeatherWidget.refresh(getApplication(), s)
        }
    }

    /**
     * Cancels a pending search so late results cannot repopulate the list that is cleared here.
     */
    fun select(place: Place) {
        searchJob?.cancel()
        val forecast = snapshots.select(place)
        mutable.update { it.copy(place = place, data = forecast, results = emptyList(), searchError = false) }
        WeatherWidget.refresh(getApplication(), settings.value)
        refresh()
    }

    fun reloadSavedPlaces() = mutable.update { it.copy(saved = snapshots.saved(), savedForecasts = savedForecasts()) }

    /**
     * Removes the place if its key is already saved, otherwise adds it only while fewer than 12
     * are saved; with 12 saved, a new place returns with nothing changed.
     */
    fun toggleSaved(place: Place) {
        val current = state.value.saved
        val next = if (current.any { it.place.key == place.key }) {
            current.filterNot { it.place.key == place.key }
        } else if (current.size < 12) {
            current + SavedPlace(place)
        } else return
        snapshots.savePlaces(next)
        snapshots.read(place)?.let { snapshots.write(place, it) }
        mutable.update { it.copy(saved = next, savedForecasts = savedForecasts()) }
        WeatherBackground.schedule(getApplication())
    }

    fun warningMinimum(place: Place, minimum: Int) {
        // Only entries whose key matches get the new minimum; for an unsaved place the list is
        // written back unchanged.
        val next = state.value.saved.map { if (it.place.key == place.key) it.copy(minimumWarning = minimum) else it }
        snapshots.savePlaces(next)
        mutable.update { it.copy(saved = next) }
        WeatherBackground.schedule(getApplication())
    }

    fun refresh() {
        job?.cancel()
        job = viewModelScope.launch {
            // Place and server are captured at launch, so the snapshot is written under the place
            // that was requested even if the selection changes mid-request.
            val current = state.value.place
            val server = settings.value.server
            mutable.update { it.copy(loading = true, error = false) }
            try {
                val forecast = WeatherGateway.forecast(server, current, AppLanguage.current)
                snapshots.write(current, forecast)
                mutable.update { it.copy(data = forecast, loading = false, savedForecasts = savedForecasts()) }
                WeatherWidget.refresh(getApplication(), settings.value)
                // Passing the selected key keeps the favorites pass from fetching that place
                // again.
                refreshFavorites(server, current.key)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // A request cancelled by a newer one can still fail with its own exception; it leaves
                // the state alone.
                ensureActive()
                mutable.update { it.copy(loading = false, error = true) }
            }
        }
    }

    private fun refreshFavorites(server: String, selectedKey: String) {
        favoritesJob?.cancel(); favoritesJob = viewModelScope.launch {
            val now = System.currentTimeMillis()
            // A place is refetched only if its snapshot is at least ten minutes old; with no
            // snapshot or no fetchedAt it counts as 0 and is always stale. Fetched nine minutes
            // ago: 540000 < 600000, so skipped. Places are fetched one after another.
            snapshots.saved().filter { it.place.key != selectedKey && now - (snapshots.read(it.place)?.optLong("fetchedAt") ?: 0L) >= 10 * 60_000L }.forEach { saved ->
                try {
                    val forecast = WeatherGateway.forecast(server, saved.place, AppLanguage.current)
                    snapshots.write(saved.place, forecast)
                    // Each successful fetch republishes the map, so saved forecasts update one by
                    // one.
                    mutable.update { it.copy(savedForecasts = savedForecasts()) }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    // A failed update for one saved place is skipped.
                }
            }
        }
    }

    fun search(query: String) {
        searchJob?.cancel()
        // Queries under two characters after trimming clear the results without a request.
        if (query.trim().length < 2) {
            mutable.update { it.copy(results = emptyList(), searchError = false) }
            return
        }
        searchJob = viewModelScope.launch {
            // Typing again within 350 ms cancels this job during the delay, so only the last query
            // is sent.
            delay(350)
            try {
                val server = settings.value.server
                val path = "/search?q=" + URLEncoder.encode(query.trim(), "UTF-8") + "&lang=${AppLanguage.current}"
                val results = WeatherGateway.json(server, path).optJSONArray("results")?.let { array ->
                    (0 until array.length()).map { index ->
                        val item = array.getJSONObject(index)
                        // Blank parts are dropped before joining, so a result with no admin1 gives
                        // "Oslo, Norway" rather than a doubled comma. Missing name or coordinates
                        // throw and set searchError.
                        Place(listOf(item.getString("name"), item.optString("admin1"), item.optString("country")).filter(String::isNotBlank).joinToString(", "), item.getDouble("latitude"), item.getDouble("longitude"), item.optString("country_code"))
                    }
                }.orEmpty()
                mutable.update { it.copy(results = results, searchError = false) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Earlier results stay in place; only the error flag is raised.
                mutable.update { it.copy(searchError = true) }
            }
        }
    }

    fun radar() {
        radarJob?.cancel()
        radarJob = viewModelScope.launch {
            try {
                val server = settings.value.server
                val value = WeatherGateway.json(server, "/radar")
                mutable.update { it.copy(radar = value, radarError = false) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // The last radar value is kept; only the error flag is set.
                mutable.update { it.copy(radarError = true) }
            }
        }
    }
}
