package com.brarobex.adbrescue

import android.hardware.bydauto.startup.BYDAutoStartupAppDevice
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** On a DiLink 5 head unit, which this class's process is from its start. */
@RunWith(RobolectricTestRunner::class)
class StartupEntryTest : OnDiLink5() {

    @Test
    fun appStartTurnsBydStartSwitchOn() {
        val app = RuntimeEnvironment.getApplication()
        val device = BYDAutoStartupAppDevice.getInstance(app)
        assertTrue(runFor(5) { device.getStartupAppEnable(app.packageName) })
    }
}
