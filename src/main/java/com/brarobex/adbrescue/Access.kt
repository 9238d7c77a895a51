package com.brarobex.adbrescue

/**
 * The outcome of one attempt to borrow the `adb` shell and obtain
 * `WRITE_SECURE_SETTINGS` with it.
 */
enum class Access {
    /** The permission is held — nothing to do. */
    GRANTED,

    /** USB debugging is switched off entirely. */
    DEBUGGING_OFF,

    /** Nothing answers on the `adb` port, and USB debugging is not known to be off. */
    NO_PORT,

    /** `adb` answered the port, but refused every handshake. */
    NOT_ALLOWED,

    /** The permission could not be obtained through `adb`. */
    NOT_GRANTED,
}
