/*
 * Effect cleanup that cancels the signal currently held in state; null does nothing.
 */
package com.telroren.app

import android.os.CancellationSignal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class DashboardSignalDisposer(
    private val signalState: MutableState<CancellationSignal?>
) : DisposableEffectResult {
    override fun dispose() {
        signalState.value?.cancel()
    }
}
