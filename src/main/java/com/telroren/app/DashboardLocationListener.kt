/*
 * A one-shot location listener: the first fix or a disabled provider unregisters it from the
 * LocationManager. A fix is then passed to useLocation with the shared cancellation signal. A
 * disabled provider instead clears the locating flag and sets a message. Provider-enabled and
 * status callbacks do nothing.
 */
package com.telroren.app

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CancellationSignal

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class DashboardLocationListener(
    private val manager: LocationManager,
    private val cancellation: CancellationSignal,
    private val scope: CoroutineScope,
    private val context: Context,
    private val model: WeatherViewModel,
    private val locating: MutableState<Boolean>,
    private val gpsMessage: MutableState<String>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Unregistering first keeps later fixes from calling useLocation again.
        manager.removeUpdates(this)
        useLocation(scope, context, model, locating, location, cancellation)
    }

    override fun onProviderDisabled(provider: String) {
        manager.removeUpdates(this)
        // Clearing the flag ends the locating state, since no fix will arrive.
        locating.value = false
        gpsMessage.value = w("Standort deaktiviert.", "Location disabled.")
    }

    override fun onProviderEnabled(provider: String) = Unit

    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
