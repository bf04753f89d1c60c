package com.telroren.app

import android.app.Application

import androidx.work.Configuration

import com.telroren.app.i18n.AppLanguage

class TelroRenApp : Application(), Configuration.Provider {
    var installationPending = false

    // Lets WorkManager start on demand with the default configuration.
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Language setup runs once per process, after the base Application setup.
        AppLanguage.initialize(this)
    }
}
