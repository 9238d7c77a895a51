/*
 * Reads and adjusts adb on the head unit. The ADB_ENABLED global setting, the adbd service
 * property and a probe of the local adb port together form an AdbState. Writing the setting needs
 * WRITE_SECURE_SETTINGS, and each write also turns off key expiry. Flags and the last wireless
 * port live in device-protected preferences, which can be read before the user unlocks. System
 * properties are reached by reflection, and failures become null or a log line.
 */
package com.brarobex.adbrescue

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Both vendor properties must agree. Device "DiLink5.0" with name "DiLink4.0" gives two distinct
 * values, so singleOrNull is null and the fallback decides. Unknown names are dropped. The result
 * is computed once, on first use.
 */
private val diLink5 by lazy {
    val byName = listOfNotNull(
        systemProperty("ro.product.vendor.device"),
        systemProperty("ro.product.vendor.name"),
    ).mapNotNull { when (it) {
            "DiLink5.0" -> true
            "DiLink4.0" -> false
            else -> null
        } }.distinct().singleOrNull()

    // The fallback requires Android 11 or later, 64-bit ARM, and at least one listed library
    // present as a file.
    byName ?: (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Build.SUPPORTED_ABIS.contains("arm64-v8a") &&
            listOf(
                "/vendor/lib64/libais_client.so",
                "/system/lib64/libais_client.so",
                "/system/lib64/libais_test_util.so",
            ).any { File(it).isFile }
    )
}

fun isDiLink5(): Boolean = diLink5

/** What adb looks like now: the setting, the state of the adbd service, and whether the port answers. */
fun readAdb(context: Context): AdbState = AdbState(
    debugging(context.contentResolver),
    systemProperty("init.svc.adbd")?.takeIf { it.isNotEmpty() },
    portOpen(),
)

/**
 * A missing setting reads as the -1 default and becomes null, so null means unknown rather than
 * off.
 */
fun debugging(resolver: ContentResolver): Int? = Settings.Global.getInt(
    resolver,
    Settings.Global.ADB_ENABLED,
    -1,
).takeIf { it != -1 }

/**
 * A SecurityException from either write gives false, even when putInt had already succeeded.
 */
fun writeDebugging(resolver: ContentResolver, value: Int): Boolean = try {
    val wrote = Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, value)
    keepKeys(resolver)
    wrote
} catch (e: SecurityException) {
    false
}

/** Stops Android from expiring the authorised adb keys. */
fun keepKeys(resolver: ContentResolver) {
    Settings.Global.putInt(resolver, "adb_allowed_connection_time", 0)
}

/** Whether anything answers on the local adb port. */
fun portOpen(): Boolean = try {
    // Any failure to connect within 300 ms counts as closed, and use closes the socket either way.
    Socket().use { it.connect(InetSocketAddress(ADB_HOST, ADB_PORT), PORT_PROBE_MS) }
    true
} catch (e: IOException) {
    false
}

/** Whether WRITE_SECURE_SETTINGS has been granted. */
fun hasPermission(context: Context): Boolean = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
    PackageManager.PERMISSION_GRANTED

/** The Android user a uid belongs to. */
fun androidUser(uid: Int): Int = uid / UIDS_PER_USER

private fun prefs(context: Context) = context.createDeviceProtectedStorageContext()
    .getSharedPreferences("rescue", Context.MODE_PRIVATE)

/**
 * Defaults to on when never set.
 */
fun keepsAdbOn(context: Context): Boolean = prefs(context).getBoolean(KEEP_ON, true)

fun setKeepsAdbOn(context: Context, on: Boolean) {
    prefs(context).edit().putBoolean(KEEP_ON, on).apply()
}

fun networkSeen(context: Context): Boolean = prefs(context).getBoolean(NETWORK_SEEN, false)

fun noteNetworkSeen(context: Context) {
    // Writes only the first time, so repeat calls cost just a read.
    if (!networkSeen(context)) prefs(context).edit().putBoolean(NETWORK_SEEN, true).apply()
}

fun keyApproved(context: Context): Boolean = prefs(context).getBoolean(KEY_APPROVED, false)

fun noteKeyApproved(context: Context) {
    if (!keyApproved(context)) prefs(context).edit().putBoolean(KEY_APPROVED, true).apply()
}

/** The port wireless debugging last took a request on, or null. */
fun wirelessPort(context: Context): Int? = prefs(context).getInt(WIRELESS_PORT, 0).takeIf { it > 0 }

/**
 * wirelessPort treats 0 or a negative value as unset.
 */
fun noteWirelessPort(context: Context, port: Int) {
    prefs(context).edit().putInt(WIRELESS_PORT, port).apply()
}

private const val KEEP_ON = "keep_on"
private const val NETWORK_SEEN = "network_seen"
private const val KEY_APPROVED = "key_approved"
private const val WIRELESS_PORT = "wireless_port"

/**
 * Null when the hidden class or method can't be reached, or when the result is not a String.
 */
fun systemProperty(key: String): String? = try {
    Class.forName("android.os.SystemProperties")
        .getMethod("get", String::class.java)
        .invoke(null, key) as? String
} catch (e: ReflectiveOperationException) {
    null
}

/**
 * Failures, including runtime refusals, are only logged, so callers cannot tell whether the
 * property took.
 */
fun setProperty(key: String, value: String) {
    try {
        Class.forName("android.os.SystemProperties")
            .getMethod("set", String::class.java, String::class.java)
            .invoke(null, key, value)
    } catch (e: ReflectiveOperationException) {
        Log.d(TAG, "the car refused $key")
    } catch (e: RuntimeException) {
        Log.d(TAG, "the car refused $key")
    }
}

const val ADB_HOST = "127.0.0.1"

const val ADB_PORT = 5555

const val TAG = "AdbRescue"

/** Connect timeout for the port probe, in milliseconds. */
private const val PORT_PROBE_MS = 300

/** How many uids each Android user spans. */
private const val UIDS_PER_USER = 100_000
