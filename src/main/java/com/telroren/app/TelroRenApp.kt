package com.telroren.app

import android.app.Application

import com.telroren.app.i18n.AppLanguage

class TelroRenApp : Application() {
    var installationPending = false

    override fun onCreate() {
        super.onCreate()
        // Language setup runs once per process, after the base Application setup.
        AppLanguage.initialize(this)
    }
}
