package com.brarobex.adbrescue

import android.provider.Settings
import com.brarobex.adbrescue.stubs.Adbd
import com.brarobex.adbrescue.stubs.WirelessDebugging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WirelessRestoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The head unit with network ADB closed, after the app's key was approved. */
    private fun closedHeadUnit(test: (Adbd, WirelessDebugging) -> Unit) = Adbd(app).start().use { adbd ->
        WirelessDebugging(app, adbd).start().use { wireless ->
            assertEquals(Access.GRANTED, requestAccess(app))
            // This must be set before closeNetwork, or the follower would reopen the port from the
            // BYD properties.
            adbd.followsBydProperties = false
            adbd.closeNetwork()
            test(adbd, wireless)
        }
    }

    @Test
    fun wirelessDebuggingReopensNetworkAdb() = closedHeadUnit { _, _ ->
        onWifi(app)
        // RESTORED: tcpip:5555 over TLS reopens the port, and adb_wifi stays 1 afterwards.
        assertEquals(WirelessRestore.RESTORED, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
        assertEquals(true, portOpen())
        assertEquals(1, Settings.Global.getInt(app.contentResolver, ADB_WIFI))
    }

    @Test
    fun withoutWifiNothingIsAsked() = closedHeadUnit { _, _ ->
        assertEquals(WirelessRestore.NO_WIFI, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
        // The default of 0 shows that the setting was never written.
        assertEquals(0, Settings.Global.getInt(app.contentResolver, ADB_WIFI, 0))
    }

    @Test
    fun wirelessDebuggingThatTheDriverHasNotAllowedNeedsApproval() = closedHeadUnit { _, wireless ->
        onWifi(app)
        wireless.approves = false
        assertEquals(WirelessRestore.NEEDS_APPROVAL, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
    }

    @Test
    fun aKeyThatWirelessDebuggingDoesNotKnowIsRefused() = closedHeadUnit { adbd, _ ->
        onWifi(app)
        adbd.keys.clear()
        assertEquals(WirelessRestore.REFUSED, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
        assertEquals(false, portOpen())
    }
}
