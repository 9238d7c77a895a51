package com.brarobex.adbrescue

import android.app.Application

/**
 * Starts the guard whenever the app's process starts, and enables the startup entry.
 */
class RescueApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, service or receiver of the process is
        // created.
        Guard.start(this)
        // Enabled off the main thread.
        Thread({ enableStartupEntry(this) }, "startup-entry").start()
    }
}
