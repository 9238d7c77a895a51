package com.brarobex.adbrescue

const val DILINK5_RESTART_AWAKE_MS = 90_000L
const val DILINK5_RESTART_WAIT_CAP_MS = 180_000L
private const val RESTART_WAIT_STEP_MS = 1_000L
const val SLEEP_NOISE_MS = 1_000L

const val DEBUGGING_RESTART_COOLDOWN_MS = 120_000L

const val DEBUGGING_RESTART_PAUSE_MS = 3_000L

const val MAX_RETRY_MS = 30_000L

const val RETRY_MS = 5_000L

const val WIRELESS_DEBUGGING_SDK = 30

private const val CLASSIC_CHECKS = 15

private const val CLASSIC_CHECK_MS = 1_000L

private const val RESTORE_CHECKS = 10

private const val RESTORE_CHECK_MS = 500L

private const val WIRELESS_SETTLE_MS = 1_500L

// System properties that switch on network adb on BYD units.
val BYD_NETWORK_ADB: List<Pair<String, String>> =
    listOf(
        "persist.sys.adb.wiress.enable" to "true",
        "sys.connect.adb.wiress" to "1",
    )

fun restoreAdb(
    debuggingOn: () -> Boolean?,
    turnOnDebugging: () -> Boolean,
    serviceStopped: () -> Boolean,
    restartDebugging: () -> Boolean,
    askForNetworkAdb: () -> Boolean,
    listening: () -> Boolean,
    pause: (Long) -> Unit = { Thread.sleep(it) },
): Boolean {
    // Debugging must be on and the classic service running: turn debugging on if
    // it is off, restart it if it is on but the service has stopped. An unknown
    // debugging state changes nothing here.
    val persisted =
        when (debuggingOn()) {
            false -> turnOnDebugging()
            // Only a stopped service triggers a restart; with the service running, persisted stays
            // false and the outcome rests on the network request.
            true -> serviceStopped() && restartDebugging()
            null -> false
        }
    val onNetwork = askForNetworkAdb()
    // Neither path changed anything, so skip the RESTORE_CHECKS × RESTORE_CHECK_MS (5 s) of
    // polling.
    if (!persisted && !onNetwork) return false
    repeat(RESTORE_CHECKS) {
        pause(RESTORE_CHECK_MS)
        if (listening()) return true
    }
    return false
}

// Whether a debugging restart may go ahead. Only DiLink5 waits: until the unit has
// been awake for DILINK5_RESTART_AWAKE_MS, pausing in steps of at most
// RESTART_WAIT_STEP_MS. Returns false once the restart is no longer needed or the
// wait has reached capMs. Other firmware may restart straight away.
fun readyToRestart(
    diLink5: Boolean,
    wake: WakeClock,
    stillNeeded: () -> Boolean,
    pause: (Long) -> Unit = { Thread.sleep(it) },
    capMs: Long = DILINK5_RESTART_WAIT_CAP_MS,
): Boolean {
    if (!diLink5) return true
    var waitedMs = 0L
    while (true) {
        val untilAwake = DILINK5_RESTART_AWAKE_MS - wake.awakeForMs()
        // Already awake long enough on entry means nothing was paused, so stillNeeded is rechecked
        // only after an actual wait.
        if (untilAwake <= 0) return waitedMs == 0L || stillNeeded()
        if (waitedMs >= capMs) return false
        // E.g. awake for 89_400 ms leaves 600, so the last slice is 600 ms rather than a full
        // step.
        val slice = minOf(untilAwake, RESTART_WAIT_STEP_MS)
        pause(slice)
        waitedMs += slice
        if (!stillNeeded()) return false
    }
}

// Toggles debugging off and back on through `write`, pausing in between. Debugging
// is always written back on, even when the pause throws. Returns whether both
// writes succeeded.
fun restartDebugging(
    write: (Int) -> Boolean,
    pause: (Long) -> Unit = { Thread.sleep(it) },
): Boolean {
    val toggledOff = write(0)
    // When switching off failed there is nothing to wait for, but the on-write below still runs.
    if (toggledOff) {
        try {
            pause(DEBUGGING_RESTART_PAUSE_MS)
        } catch (e: Throwable) {
            write(1)
            throw e
        }
    }
    val toggledOn = write(1)
    return toggledOff && toggledOn
}

// Bring network ADB back over wireless debugging. Every branch reports how it ended
// so the caller can tell the user something more actionable than "it didn't work".
fun restoreOverWireless(
    sdk: Int,
    onWifi: () -> Boolean,
    wirelessOn: () -> Boolean,
    turnOnWireless: () -> Boolean,
    knownPort: () -> Int?,
    discoverPort: () -> Int?,
    requestClassic: (Int) -> Boolean,
    listening: () -> Boolean,
    pause: (Long) -> Unit = { Thread.sleep(it) },
): WirelessRestore {
    if (sdk < WIRELESS_DEBUGGING_SDK) return WirelessRestore.UNSUPPORTED
    if (!onWifi()) return WirelessRestore.NO_WIFI
    if (!wirelessOn()) {
        if (!turnOnWireless()) return WirelessRestore.NEEDS_APPROVAL
        pause(WIRELESS_SETTLE_MS)
        if (!wirelessOn()) return WirelessRestore.NEEDS_APPROVAL
    }
    // The saved port is tried first; a newly discovered port is tried only when it
    // differs from the saved one.
    val attempted = knownPort()
    // Null when no port is saved, which later falls through to NO_PORT.
    val viaKnown = attempted?.let { askForRestore(requestClassic, pause, listening, it) }
    if (viaKnown != WirelessRestore.RESTORED) {
        val found = discoverPort()
        // Retrying the same port would repeat the full CLASSIC_CHECKS wait for the same answer.
        if (found != null && found != attempted) {
            return askForRestore(requestClassic, pause, listening, found)
        }
        // Network ADB that listens counts as restored even without a usable port.
        if (listening()) return WirelessRestore.RESTORED
        // Reports how the saved-port attempt ended instead of hiding it behind NO_PORT.
        return viaKnown ?: WirelessRestore.NO_PORT
    }
    return viaKnown
}

// Requests classic adb on the port, then polls for network ADB to listen before
// settling for SILENT or REFUSED.
private fun askForRestore(
    request: (Int) -> Boolean,
    pause: (Long) -> Unit,
    listening: () -> Boolean,
    port: Int,
): WirelessRestore {
    val accepted = request(port)
    repeat(CLASSIC_CHECKS) {
        pause(CLASSIC_CHECK_MS)
        if (listening()) return WirelessRestore.RESTORED
    }
    // An accepted request with no listener is SILENT; a rejected one is REFUSED.
    return if (accepted) WirelessRestore.SILENT else WirelessRestore.REFUSED
}

/**
 * Doubles RETRY_MS per failure: 1 → 5 s, 2 → 10 s, 3 → 20 s, 4 and up → 40 s capped to 30 s.
 * Capping the shift at 3 keeps large counts from overflowing.
 */
fun retryDelayMs(failures: Int): Long =
    if (failures <= 0) {
        0L
    } else {
        (RETRY_MS shl minOf(failures - 1, 3)).coerceAtMost(MAX_RETRY_MS)
    }

fun switchOn(
    wanted: List<Pair<String, String>>,
    read: (String) -> String?,
    write: (String, String) -> Unit,
): Boolean {
    var wrote = false
    for ((key, on) in wanted) {
        // Keys already on are skipped and never count toward the result.
        if (read(key) != on) {
            write(key, on)
            // A write counts only when reading back confirms it, so true means at least one key
            // really changed.
            if (read(key) == on) wrote = true
        }
    }
    return wrote
}
