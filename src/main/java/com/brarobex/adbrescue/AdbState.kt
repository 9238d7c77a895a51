package com.brarobex.adbrescue

data class AdbState(
    val debugging: Int?,
    val service: String?,
    val portOpen: Boolean,
) {
    /**
     * Only the literal "stopped" counts; a null or other service state is treated as running.
     */
    val serviceStopped: Boolean
        get() = service == "stopped"

    // Up when debugging is on and the service is not stopped; once network adb
    // has been seen, the port must also be open.
    fun isUp(networkSeen: Boolean): Boolean =
        debugging == 1 && !serviceStopped && (portOpen || !networkSeen)
}
