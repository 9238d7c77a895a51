package com.brarobex.adbrescue

/** Everything the rescue screen needs to describe the car. */
class Snapshot(
    val adb: AdbState,
    val networkSeen: Boolean,
    val hasPermission: Boolean,
    val keepsOn: Boolean,
    /** True when the app is set to start by itself with the car. */
    val startsWithCar: Boolean,
    val asking: Boolean,
    val access: Access?,
    val autostartCheck: Boolean,
    val recent: List<Entry>,
)
