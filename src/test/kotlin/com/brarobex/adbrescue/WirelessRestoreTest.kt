package com.brarobex.adbrescue

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.brarobex.adbrescue.stubs.Adbd
import com.brarobex.adbrescue.stubs.WirelessDebugging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WirelessRestoreTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun onWifi() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
    }

    /** The head unit with network ADB closed, after the app's key was approved. */
    private fun closedHeadUnit(test: (Adbd, WirelessDebugging) -> Unit) = Adbd(app).start().use { adbd ->
        WirelessDebugging(app, adbd).start().use { wireless ->
            assertEquals(Access.GRANTED, requestAccess(app))
            adbd.followsBydProperties = false
            adbd.closeNetwork()
            test(adbd, wireless)
        }
    }

    @Test
    fun wirelessDebuggingReopensNetworkAdb() = closedHeadUnit { _, _ ->
        onWifi()
        assertEquals(WirelessRestore.RESTORED, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
        assertEquals(true, portOpen())
        assertEquals(1, Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled"))
    }

    @Test
    fun withoutWifiNothingIsAsked() = closedHeadUnit { _, _ ->
        assertEquals(WirelessRestore.NO_WIFI, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
        assertEquals(0, Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0))
    }

    @Test
    fun wirelessDebuggingThatTheDriverHasNotAllowedNeedsApproval() = closedHeadUnit { _, wireless ->
        onWifi()
        wireless.approves = false
        assertEquals(WirelessRestore.NEEDS_APPROVAL, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
    }

    @Test
    fun aKeyThatWirelessDebuggingDoesNotKnowIsRefused() = closedHeadUnit { adbd, _ ->
        onWifi()
        adbd.keys.clear()
        assertEquals(WirelessRestore.REFUSED, restoreAdbOverWireless(app, adbKeyFile(app), ::portOpen))
        assertEquals(false, portOpen())
    }
}
