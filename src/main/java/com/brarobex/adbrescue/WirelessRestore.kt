package com.brarobex.adbrescue

/**
 * How an attempt to reopen network ADB through wireless debugging ended, with [log] as the line
 * that describes it.
 */
enum class WirelessRestore(val log: String) {
    UNSUPPORTED("this Android version has no wireless debugging to restore ADB through"),
    NO_WIFI("network ADB is closed; it can be restored once the car is on Wi-Fi"),
    NEEDS_APPROVAL("network ADB is closed; wireless debugging waits for the driver to allow it on the car's screen"),
    NO_PORT("wireless debugging is on but its port was not found"),
    REFUSED("wireless debugging did not accept the app's request"),
    SILENT("network ADB stayed closed after the wireless debugging request"),
    /**
     * RESTORED is the only outcome whose line says network ADB is open again.
     */
    RESTORED("reopened network ADB through wireless debugging"),
}
