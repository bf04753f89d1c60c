/*
 * Ends the map's lifecycle when the effect is disposed: the observer is removed first, and onPause
 * and onStop run only if the lifecycle is still resumed or started. onDestroy then runs on any
 * non-null view.
 */
package com.telroren.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class RadarOnDisposeEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val ownedView: MapView?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            ownedView?.onPause()
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            ownedView?.onStop()
        }
        ownedView?.onDestroy()
    }
}
