package com.brarobex.adbrescue

/**
 * How asking BYD's startup switch for this app ended: already on, turned on by the app, or failed.
 */
enum class StartupEntry { ALREADY_ON, TURNED_ON, FAILED }
