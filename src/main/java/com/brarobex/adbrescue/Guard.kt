package com.brarobex.adbrescue

import android.content.Context
import android.database.ContentObserver
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** How often ADB is looked at when nothing asks for an earlier look. */
private const val LOOK_MS = 5000L

/** Pause after a settings change before looking, so the setting can settle. */
private const val QUIET_MS = 300L

/** Looks with the port closed before the wireless restore is tried. */
private const val CLOSED_LOOKS_BEFORE_WIRELESS = 2

/** Immediate restores in a row while USB debugging reads as switched off. */
private const val FAST_RESTORES = 3

/** Pause before the wireless restore is tried again. */
private const val WIRELESS_RETRY_MS = 10 * 60_000L

/**
 * Keeps the head unit's own ADB on.
 *
 * Follows changes to the debugging settings, looks at ADB every five seconds, and when it
 * has gone away tries to bring it back, writing what happened to the history.
 */
object Guard {

    /** Requests for an early look. */
    private val signals = LinkedBlockingQueue<Unit>()
    private val started = AtomicBoolean(false)

    /** The loss last written to the history, so a spell is written once. */
    private var lossSeen: Event? = null

    /** What was last noted after a failed restore, so it is not written again and again. */
    private var lastNote: Event? = null

    /** Failed restores back to back, and when the next attempt is allowed. */
    private var failures = 0
    private var nextAttemptMs = 0L

    /** Consecutive looks with the port closed. */
    private var closedLooks = 0

    /** Immediate restores done in a row; reset while USB debugging reads as on. */
    private var fastRestores = 0

    /** Elapsed time after which the wireless restore may be tried again. */
    private var wirelessAfterMs = 0L

    /** The last wireless restore ended waiting for approval. */
    private var wirelessAsked = false

    /** Whether the permission was held at the last look; null before the first look. */
    private var permitted: Boolean? = null

    /** USB debugging is switched off and on at most once every two minutes. */
    private val debuggingRestart = Cooldown(DEBUGGING_RESTART_COOLDOWN_MS, SystemClock::elapsedRealtime)

    private val wakeClock = WakeClock(SystemClock::elapsedRealtime, SystemClock::uptimeMillis) { CarStarts.lastMs }

    fun start(context: Context) {
        // Only the first call registers the observer and starts the watcher, so repeated starts
        // never add a second thread.
        if (!started.compareAndSet(false, true)) return
        val app = context.applicationContext

        // Look again whenever either debugging setting changes.
        val observer = object : ContentObserver(null) {
            // Offering to the unbounded queue never blocks, so whichever thread delivers the
            // change returns at once.
            override fun onChange(selfChange: Boolean) = poke()
        }
        try {
            listOf(Settings.Global.ADB_ENABLED, ADB_WIFI).forEach { key ->
                app.contentResolver.registerContentObserver(
                    Settings.Global.getUriFor(key), false, observer,
                )
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not follow the USB debugging setting; ADB is checked every five seconds instead")
        }

        Thread({ watch(app) }, "adb-guard").apply {
            isDaemon = true
            start()
        }
    }

    /** Asks for a look right away; the watcher waits a moment for the setting to settle. */
    fun poke() {
        signals.offer(Unit)
    }

    private fun watch(context: Context) {
        while (true) {
            try {
                // Returns early on a poke; otherwise times out and looks anyway, every five
                // seconds.
                if (signals.poll(LOOK_MS, TimeUnit.MILLISECONDS) != null) {
                    Thread.sleep(QUIET_MS)
                    // Changes that arrived during the quiet pause are dropped, so a burst of
                    // setting changes costs a single look.
                    signals.clear()
                }
                check(context)
            } catch (e: InterruptedException) {
                // An interrupt ends the watcher for good; nothing starts it again.
                return
            } catch (e: RuntimeException) {
                // A failed look is only logged.
                Log.w(TAG, "Could not check ADB: ${e.message}")
            }
        }
    }

    private fun check(context: Context) {
        val hasPermission = hasPermission(context)
        val keepsAdbOn = keepsAdbOn(context)
        // Runs on the first look that has the permission and again each time it comes back. SET_UP
        // is written only after the permission was seen missing, not on the very first look.
        if (hasPermission && permitted != true) {
            if (permitted == false) History.add(context, Event.SET_UP)
            keepKeys(context.contentResolver)
            if (keepsAdbOn) setBackupStart(context, true)
        }
        permitted = hasPermission
        // Set the app to start with the car again if it was no longer set.
        if (hasPermission && keepsAdbOn && !startsWithCar(context)) {
            Log.w(TAG, "The app was no longer set to start with the car; setting it again")
            setStartsWithCar(context, true)
        }
        val state = readAdb(context)
        if (state.portOpen) noteNetworkSeen(context)
        val network = networkSeen(context)
        // Counts consecutive looks only; a single open port resets it, delaying the wireless
        // restore again.
        closedLooks = if (state.portOpen) 0 else closedLooks + 1

        // The immediate restores count again once USB debugging reads as on.
        if (state.debugging == 1) fastRestores = 0

        if (state.isUp(network)) {
            if (lossSeen != null) History.add(context, Event.BACK)
            settle()
            return
        }
        val note = loss(state)
        // Written once per spell.
        if (note != lossSeen) {
            lossSeen = note
            History.add(context, note)
        }

        if (keepsAdbOn && hasPermission) {
            // A switched-off setting is restored at once, a few times in a row; otherwise
            // the backoff decides.
            val quick = state.debugging == 0 && fastRestores < FAST_RESTORES
            if (quick || SystemClock.elapsedRealtime() >= nextAttemptMs) {
                if (quick) fastRestores++
                val outcome = restore(context, network)
                if (outcome != null) {
                    History.add(context, outcome)
                    settle()
                    return
                }
                // Only attempts actually made raise the backoff; looks skipped while waiting leave
                // it as it is.
                failures++
                nextAttemptMs = SystemClock.elapsedRealtime() + retryDelayMs(failures)
            }
        }
    }

    private fun loss(state: AdbState): Event = when {
        state.debugging == 0 -> Event.OFF
        state.serviceStopped -> Event.STOPPED
        else -> Event.CLOSED
    }

    /**
     * Once ADB is back, the backoff, the wireless pause and the notes all start fresh for the next
     * loss.
     */
    private fun settle() {
        lossSeen = null
        failures = 0
        nextAttemptMs = 0
        lastNote = null
        wirelessAfterMs = 0
        wirelessAsked = false
    }

    /** Tries to bring ADB back. Returns the event to record when it is back, or null when
     * it is still away (the backoff then covers the next attempt). */
    private fun restore(context: Context, network: Boolean): Event? {
        val resolver = context.contentResolver
        val knowledge = ArrayList<String>()
        // BACK means nothing was switched; TURNED_ON or RESTARTED replaces it when a step was
        // accepted.
        var turnedOn = Event.BACK
        val restored = restoreAdb(
            debuggingOn = {
                debugging(resolver).also { knowledge.add("USB debugging setting ${it ?: "unreadable"}") }
                    .let {
                        when (it) {
                            1 -> true
                            0 -> false
                            else -> null
                        }
                    }
            },
            turnOnDebugging = { writeDebugging(resolver, 1).also { knowledge.add("switching it on was ${if (it) "accepted" else "refused"}") }
                .also { if (it) turnedOn = Event.TURNED_ON } },
            serviceStopped = {
                (systemProperty("init.svc.adbd") == "stopped").also {
                    if (it) knowledge.add("but the ADB service was stopped")
                }
            },
            restartDebugging = { restartWhenReady(context, knowledge).also { if (it) turnedOn = Event.RESTARTED } },
            askForNetworkAdb = { switchOn(BYD_NETWORK_ADB, ::systemProperty, ::setProperty).also {
                if (it) knowledge.add("BYD network ADB switched on")
            } },
            listening = { readAdb(context).isUp(network) },
        )
        // ADB that came back after the restore reported failure still counts as back.
        if (!restored && !readAdb(context).isUp(network)) {
            knowledge.add("still away: ${readAdb(context)}")
            Log.w(TAG, knowledge.joinToString("; "))
            // A switch that was accepted is recorded even though ADB is still away.
            if (turnedOn != Event.BACK) History.add(context, turnedOn)
            // The wireless restore is tried only after the port has been closed for a few
            // looks, on a head unit whose network ADB has been seen.
            if (network && closedLooks >= CLOSED_LOOKS_BEFORE_WIRELESS && !portOpen() && wirelessDue(context)) {
                val wireless = restoreAdbOverWireless(context, adbKeyFile(context), ::portOpen)
                // Cleared by any other outcome, so the approval wait only lasts until the next
                // wireless attempt.
                wirelessAsked = wireless == WirelessRestore.NEEDS_APPROVAL
                // No Wi-Fi starts no pause, so the wireless restore can run again on a later look
                // once Wi-Fi is there.
                if (wireless != WirelessRestore.NO_WIFI) wirelessAfterMs = SystemClock.elapsedRealtime() + WIRELESS_RETRY_MS
                when (wireless) {
                    WirelessRestore.RESTORED -> return Event.WIRELESS
                    WirelessRestore.NO_WIFI -> note(context, Event.NEEDS_WIFI)
                    WirelessRestore.NEEDS_APPROVAL -> note(context, Event.NEEDS_APPROVAL)
                    else -> note(context, Event.STILL_OFF)
                }
                // Null hands the next attempt back to the backoff in check.
                return null
            }
            note(context, Event.STILL_OFF)
            return null
        }
        Log.i(TAG, "ADB is back on: ${knowledge.joinToString("; ")}")
        return turnedOn
    }

    /** Whether the wireless restore may be tried now: only when opted in and the key was
     * approved; after an approval prompt only while wireless debugging is on, otherwise
     * once the retry pause has run out. */
    private fun wirelessDue(context: Context): Boolean {
        if (!keepsAdbOn(context) || !keyApproved(context)) return false
        if (wirelessAsked) {
            // After an approval prompt, the retry pause is ignored; the restore waits only for
            // wireless debugging to be on.
            return Settings.Global.getInt(context.contentResolver, ADB_WIFI, 0) == 1
        }
        return SystemClock.elapsedRealtime() >= wirelessAfterMs
    }

    /** Switches USB debugging off and on again once the head unit is ready for it and the
     * last such restart is at least two minutes ago. */
    private fun restartWhenReady(context: Context, knowledge: MutableList<String>): Boolean {
        val resolver = context.contentResolver
        val ready = try {
            readyToRestart(
                diLink5 = isDiLink5(),
                wake = wakeClock,
                stillNeeded = {
                    keepsAdbOn(context) && debugging(resolver) == 1 &&
                        systemProperty("init.svc.adbd") == "stopped"
                },
            )
        } catch (e: InterruptedException) {
            // The interrupt is kept, so the watcher's next wait throws and the loop ends.
            Thread.currentThread().interrupt()
            false
        }
        if (!ready) {
            knowledge.add("not switched off and on: DiLink 5 waits until the head unit has been awake 90 s, and ADB came back, the setting changed or the wait ran out")
            return false
        }
        if (!debuggingRestart.ready()) {
            knowledge.add("it was switched off and on less than two minutes ago")
            return false
        }
        val done = restartDebugging({ value -> writeDebugging(resolver, value) })
        knowledge.add("switching it off and on was ${if (done) "accepted" else "refused"}")
        return done
    }

    /** Writes a failed restore's outcome to the history, unless it was the last one written. */
    private fun note(context: Context, event: Event) {
        // Repeated failures with the same outcome leave one entry in the history.
        if (event == lastNote) return
        lastNote = event
        History.add(context, event)
    }
}
