package com.brarobex.adbrescue

import android.content.Context

/**
 * Runs one [requestAccess] at a time, for the [Guard]. A request already in
 * flight is left to finish.
 */
object AccessRequest {

    @Volatile
    var running: Boolean = false
        private set

    /** The last outcome, for the status line. */
    @Volatile
    var last: Access? = null
        private set

    /**
     * Fire-and-forget: [start] returns at once. The Guard is poked again on the
     * way out so that it sees the new outcome.
     */
    @Synchronized
    fun start(context: Context) {
        // The check and set sit under the lock, so two callers never both start a thread.
        if (running) return
        running = true

        val appContext = context.applicationContext
        Thread({
            try {
                last = requestAccess(appContext)
            } finally {
                running = false
                Guard.poke()
            }
        }, "adb-access").start()
    }
}
