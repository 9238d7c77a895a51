package com.brarobex.adbrescue

import android.provider.Settings
import com.brarobex.adbrescue.stubs.Adbd
import com.brarobex.adbrescue.stubs.WirelessDebugging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One test: the Guard lives as long as the process, and this class has a process of its own. */
@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reversed so that each pair below reads loss first and recovery second, as in [OFF,
     * TURNED_ON].
     */
    private fun events(count: Int) = History.recent(app, count).map { it.event }.reversed()

    @Test
    fun guardRecordsEachLossAndBringsAdbBack() {
        onWifi(app)
        Adbd(app).start().use { adbd ->
            WirelessDebugging(app, adbd).start().use {
                assertEquals(Access.GRANTED, requestAccess(app))
                Guard.poke()
                assertTrue(runFor(10) { startsWithCar(app) && networkSeen(app) })

                Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
                assertTrue(runFor(15) { events(2) == listOf(Event.OFF, Event.TURNED_ON) })
                assertEquals(1, Settings.Global.getInt(app.contentResolver, Settings.Global.ADB_ENABLED))

                adbd.kill()
                assertTrue(runFor(25) { events(2) == listOf(Event.STOPPED, Event.RESTARTED) })
                assertTrue(adbd.running)

                // While followsBydProperties is true, the follower reopens the port once the BYD
                // properties match again.
                adbd.closeNetwork()
                assertTrue(runFor(20) { events(2) == listOf(Event.CLOSED, Event.BACK) })
                assertTrue(portOpen())

                // BYD's properties no longer help: wireless debugging reopens the port.
                adbd.followsBydProperties = false
                adbd.closeNetwork()
                // Only the newest event is checked here.
                assertTrue(runFor(60) { events(1) == listOf(Event.WIRELESS) })
                assertTrue(portOpen())
            }
        }
    }
}
