/*
 * Zero-argument function object that calls refresh on the wrapped view model.
 */
package com.telroren.app

private class RefreshFromDashboard(
    private val receiver: WeatherViewModel
) : Function0<Unit> {
    override fun invoke() = receiver.refresh()
}
