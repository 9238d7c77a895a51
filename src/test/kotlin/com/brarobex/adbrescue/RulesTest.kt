/*
 * Tests the app's decision rules in isolation. Clocks, files and device calls are passed in as
 * lambdas, so each case sets its own numbers and records what the rule did, with no Android
 * runtime.
 */
package com.brarobex.adbrescue

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class RulesTest {

    @Test
    fun cooldownAllowsOnceAPeriod() {
        // The first call is ready at 1 000. At 120 999 (119 999 later) it is not. At exactly 121
        // 000 it is ready again, and that call uses up the period, so the next call is false.
        var now = 1_000L
        val cooldown = Cooldown(120_000L) { now }
        assertTrue(cooldown.ready())
        now += 119_999
        assertFalse(cooldown.ready())
        now += 1
        assertTrue(cooldown.ready())
        assertFalse(cooldown.ready())
    }

    @Test
    fun autostartIsCheckedOncePerInstall() {
        var installed = 100L
        // Confirming stores the install time in the file, so a new install time (100 to 200) asks
        // for a check again.
        val autostart = Autostart(Files.createTempDirectory("autostart").resolve("autostart.confirmed").toFile()) { installed }
        assertTrue(autostart.needsCheck())
        autostart.confirm()
        assertFalse(autostart.needsCheck())
        installed = 200L
        assertTrue(autostart.needsCheck())
    }

    @Test
    fun wakeClockStartsOverAfterSleepAndPrefersTheCarStart() {
        var elapsed = 10_000L
        var awake = 9_500L
        var start: Long? = null
        val clock = WakeClock({ elapsed }, { awake }, { start })
        // A gap under a second at the first reading counts as awake since boot.
        assertEquals(10_000L, clock.awakeForMs())
        // 60 s of elapsed time against 20 s awake is a 40 s gap, which counts as sleep, so awake
        // time restarts at 0.
        elapsed += 60_000
        awake += 20_000
        assertEquals(0L, clock.awakeForMs())
        elapsed += 5_000
        awake += 5_000
        assertEquals(5_000L, clock.awakeForMs())
        start = elapsed - 2_000
        assertEquals(2_000L, clock.awakeForMs())
        // A car start earlier than the wake is ignored: the wake 5 s ago still wins over a start
        // at 1 000.
        start = 1_000L
        assertEquals(5_000L, clock.awakeForMs())
    }

    @Test
    fun retryDelayDoublesUpToTheCap() {
        // 0 for the first try, then 5 s doubling each time: 5, 10, 20, then capped at 30 s, even
        // for try 1000.
        assertEquals(listOf(0L, 5_000L, 10_000L, 20_000L, 30_000L, 30_000L), listOf(0, 1, 2, 3, 4, 1000).map(::retryDelayMs))
    }

    @Test
    fun restoreAdbSwitchesOnOrRestartsAndWaitsForTheService() {
        val done = ArrayList<String>()
        fun restore(debugging: Boolean?, stopped: Boolean, network: Boolean, listening: () -> Boolean) = restoreAdb(
            debuggingOn = { debugging },
            turnOnDebugging = { done.add("on"); true },
            serviceStopped = { stopped },
            restartDebugging = { done.add("restart"); true },
            askForNetworkAdb = { network },
            listening = listening,
            pause = { done.add("pause") },
        )
        assertTrue(restore(false, false, false) { true })
        assertEquals(listOf("on", "pause"), done)
        done.clear()
        // After a restart, listening is polled through at most 10 pauses before it gives up with
        // false.
        assertFalse(restore(true, true, false) { false })
        assertEquals(listOf("restart") + List(10) { "pause" }, done)
        done.clear()
        // Nothing was switched: no waiting.
        assertFalse(restore(true, false, false) { true })
        // An unknown debugging state (null) with the service stopped leads to no restart.
        assertFalse(restore(null, true, false) { true })
        assertEquals(emptyList<String>(), done)
        // Network ADB answering alone is enough for true.
        assertTrue(restore(null, false, true) { true })
    }

    @Test
    fun readyToRestartWaitsOnDiLink5UntilAwake() {
        var awake = 0L
        // Elapsed and awake move together, so a pause of n ms adds n ms awake.
        val clock = WakeClock({ 50_000L + awake }, { 50_000L + awake })
        val pauses = ArrayList<Long>()
        assertTrue(readyToRestart(false, clock, { false }))
        // Awake since boot (50 s) on the first reading: 40 s to wait.
        assertTrue(readyToRestart(true, clock, { true }, { pauses.add(it); awake += it }))
        // 40 pauses for 40 s means each pause is 1 000 ms.
        assertEquals(40, pauses.size)
        assertFalse(readyToRestart(true, WakeClock({ 0L }, { 0L }), { false }, { }))
        // This pause does not move the clock, so only capMs ends the wait, and the answer is
        // false.
        assertFalse(readyToRestart(true, WakeClock({ 0L }, { 0L }), { true }, { }, capMs = 3_000L))
        // Already awake long enough: no wait and no second look.
        assertTrue(readyToRestart(true, WakeClock({ 100_000L }, { 100_000L }), { false }))
    }

    @Test
    fun restartDebuggingAlwaysWritesItBackOn() {
        val writes = ArrayList<Int>()
        assertTrue(restartDebugging({ writes.add(it); true }, { }))
        assertEquals(listOf(0, 1), writes)
        writes.clear()
        // A refused switch-off skips the pause but still writes 1 and returns false.
        assertFalse(restartDebugging({ writes.add(it); it == 1 }, { throw AssertionError("no pause after a refused switch-off") }))
        assertEquals(listOf(0, 1), writes)
        writes.clear()
        try {
            // Even when the pause is interrupted, 1 is written before the interrupt is rethrown.
            restartDebugging({ writes.add(it); true }, { throw InterruptedException() })
        } catch (e: InterruptedException) {
            assertEquals(listOf(0, 1), writes)
            return
        }
        throw AssertionError("the interrupt was swallowed")
    }

    @Test
    fun switchOnCountsOnlyConfirmedWrites() {
        val properties = hashMapOf<String, String?>("a" to "true", "b" to null)
        // A key that already holds its value is not written and does not count.
        assertFalse(switchOn(listOf("a" to "true"), properties::get) { _, _ -> throw AssertionError("a was on") })
        assertTrue(switchOn(listOf("a" to "true", "b" to "1"), properties::get) { key, value -> properties[key] = value })
        // A write that the read-back does not confirm leaves the result false.
        assertFalse(switchOn(listOf("c" to "1"), properties::get) { _, _ -> })
    }

    @Test
    fun startupEntryTurnsTheSwitchOnOrSaysWhatTheCarAnswered() {
        assertEquals(StartupEntry.ALREADY_ON, startupEntry(Switch(on = true), "app", 3, 100L) { })
        assertEquals(StartupEntry.TURNED_ON, startupEntry(Switch(on = false), "app", 3, 100L) { })
        val pauses = ArrayList<Long>()
        var answer = ""
        // Three refused tries pause only between tries, giving two pauses of 100 ms. The answer
        // reports the tries, the read value and the returned code.
        assertEquals(StartupEntry.FAILED, startupEntry(Switch(on = false, result = -1), "app", 3, 100L, { answer = it }) { pauses.add(it) })
        assertEquals(listOf(100L, 100L), pauses)
        assertEquals("3 tries over 0.3 s: it read false and turning it on returned -1 (3x)", answer)
    }

    class Switch(private var on: Boolean, private val result: Int = 0) {
        fun getStartupAppEnable(app: String): Boolean = on
        fun setStartupAppEnable(app: String, value: Boolean): Int {
            if (result >= 0) on = value
            return result
        }
    }
}
