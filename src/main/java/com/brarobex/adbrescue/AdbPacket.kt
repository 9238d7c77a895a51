/*
 * Holds one packet as a command code, two integer arguments and a byte payload.
 */
package com.brarobex.adbrescue

/**
 * Omitting the payload gives each packet its own new empty array, never null.
 */
class AdbPacket(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val payload: ByteArray = ByteArray(0),
)
