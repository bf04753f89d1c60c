package com.telroren.app

import android.content.Context

object WeatherBackground {
    fun schedule(context: Context) {
        TODO()
    }
}
