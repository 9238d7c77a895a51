/*
 * STAND-IN: BYD's startup device, which the head unit's system carries and this machine does not. It is no
 * part of the app. It keeps each app's start switch, as the car's device does.
 */
package android.hardware.bydauto.startup

import android.content.Context

class BYDAutoStartupAppDevice private constructor() {
    private val enabled = HashMap<String, Boolean>()

    @Synchronized
    fun getStartupAppEnable(app: String): Boolean = enabled[app] == true

    /** 0 when the switch was written. */
    @Synchronized
    fun setStartupAppEnable(app: String, on: Boolean): Int {
        enabled[app] = on
        return 0
    }

    companion object {
        private var device: BYDAutoStartupAppDevice? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): BYDAutoStartupAppDevice =
            device ?: BYDAutoStartupAppDevice().also { device = it }
    }
}
