package com.brarobex.adbrescue

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.io.IOException
import java.text.DateFormat
import java.util.concurrent.Executors

/**
 * The status screen: shows whether ADB debugging, its service and its port are up, asks for
 * access when it is missing, and lets the user choose whether to keep ADB on.
 */
class MainActivity : Activity() {

    /**
     * One thread runs every read and write in the order queued, so a read queued after a write
     * sees that write.
     */
    private val reader = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private lateinit var statusDot: View
    private lateinit var status: TextView
    private lateinit var access: View
    private lateinit var detail: TextView
    private lateinit var ask: Button
    private lateinit var keep: View
    private lateinit var keepOn: Switch
    private lateinit var autostartCard: View
    private lateinit var autostartNote: TextView
    private lateinit var autostartOpen: Button
    private lateinit var recent: LinearLayout

    /**
     * Set once the list was opened or the card closed; hides the card for this activity's life,
     * even before the saved check is read back.
     */
    private var autostartDone = false

    // Set once the autostart list could not be opened; the button then only closes the card.
    private var autostartFailed = false

    // True while the activity is resumed; refreshes are only rescheduled then.
    private var resumed = false

    // What the recent list last showed, so a quiet screen does not throw its views away.
    private var shownRecent: List<Pair<Long, Event>>? = null

    /**
     * One fixed instance, so removeCallbacks can find and drop a pending refresh.
     */
    private val refresh = Runnable { read() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusDot = findViewById(R.id.status_dot)
        status = findViewById(R.id.status)
        access = findViewById(R.id.access)
        detail = findViewById(R.id.detail)
        ask = findViewById(R.id.ask)
        keep = findViewById(R.id.keep)
        keepOn = findViewById(R.id.keep_on)
        autostartCard = findViewById(R.id.autostart)
        autostartNote = findViewById(R.id.autostart_note)
        autostartOpen = findViewById(R.id.autostart_open)
        recent = findViewById(R.id.recent)

        // Clip the services card to its rounded outline.
        findViewById<View>(R.id.services).clipToOutline = true

        // Any user other than 0 needs "--user N" in the grant command.
        val user = androidUser(applicationInfo.uid).takeIf { it != 0 }
        // The trailing space keeps the command well formed; for user 10 the flag is "--user 10 ",
        // for user 0 it is empty.
        val flag = user?.let { "--user $it " } ?: ""
        findViewById<TextView>(R.id.from_computer).text =
            getString(R.string.from_computer, "adb shell pm grant $flag$packageName android.permission.WRITE_SECURE_SETTINGS")

        ask.setOnClickListener {
            AccessRequest.start(this)
            // Re-read at once so the screen shows the request as running.
            read()
        }
        keepOn.setOnCheckedChangeListener { _, on -> choose(on) }
        autostartOpen.setOnClickListener { openAutostart() }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Ask for access on its own if it is missing and no request has an outcome yet.
        if (!hasPermission(this) && AccessRequest.last == null) AccessRequest.start(this)
        read()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        // A read still in flight will draw once more but will not reschedule, since resumed is
        // false.
        main.removeCallbacks(refresh)
    }

    override fun onDestroy() {
        super.onDestroy()
        reader.shutdown()
    }

    private fun choose(on: Boolean) {
        // Setting the switch from show() fires this listener too; the stored value then already
        // matches, so nothing is written twice.
        if (on == keepsAdbOn(this)) return
        setKeepsAdbOn(this, on)
        // Queued before the read below on the same thread, so that read already shows the new
        // start setting.
        reader.execute {
            setStartsWithCar(this, on)
            setBackupStart(this, on)
        }
        // Let the guard act on the new choice right away.
        Guard.poke()
        read()
    }

    /**
     * Gathers everything the screen needs off the main thread, then draws it on the main thread.
     */
    private fun read() {
        // Drop any pending refresh so each read schedules at most one next refresh.
        main.removeCallbacks(refresh)
        reader.execute {
            val adb = readAdb(this)
            val networkSeen = networkSeen(this)
            val hasPermission = hasPermission(this)
            val keepsOn = keepsAdbOn(this)
            val startsWithCar = startsWithCar(this)
            val running = AccessRequest.running
            val last = AccessRequest.last
            val autostartCheck = hasAutostartList(packageManager) && autostart(this).needsCheck()
            val recent = History.recent(this, RECENT)
            val snapshot = Snapshot(adb, networkSeen, hasPermission, keepsOn, startsWithCar, running, last, autostartCheck, recent)

            main.post {
                // The read can finish after the activity is gone; its views are then left alone.
                if (isDestroyed) return@post
                show(snapshot)
                // Re-read while the screen is up, so a recovery in progress shows itself.
                if (resumed) main.postDelayed(refresh, REFRESH_MS)
            }
        }
    }

    private fun show(s: Snapshot) {
        val (mark, status, detail) = headline(s)
        statusDot.backgroundTintList = ColorStateList.valueOf(getColor(mark.dot))
        this.status.text = status

        access.visibility = if (s.hasPermission) View.GONE else View.VISIBLE
        keep.visibility = if (s.hasPermission) View.VISIBLE else View.GONE

        if (s.hasPermission) {
            state(R.id.keep, R.id.keep_bar, R.id.keep_value, mark, detail)
        } else {
            this.detail.text = detail
            // Hidden while an access request is running.
            ask.visibility = if (s.asking) View.GONE else View.VISIBLE
            // Offer to try again once an earlier request has an outcome.
            ask.setText(if (s.access == null) R.string.allow else R.string.try_again)
        }

        // Written only on change, so the listener does not run on every refresh.
        if (keepOn.isChecked != s.keepsOn) keepOn.isChecked = s.keepsOn
        autostartCard.visibility =
            if (s.autostartCheck && !autostartDone) View.VISIBLE else View.GONE

        // Any value other than 1 or 0 shows as unknown.
        val debugging = when (s.adb.debugging) {
            1 -> Mark.ON to R.string.on
            0 -> Mark.OFF to R.string.off
            else -> Mark.UNKNOWN to R.string.unknown
        }
        state(R.id.debugging, R.id.debugging_bar, R.id.debugging_value, debugging.first, getString(debugging.second))

        val service = when {
            s.adb.service == "running" -> Mark.ON to R.string.running
            s.adb.serviceStopped -> Mark.OFF to R.string.stopped
            else -> Mark.UNKNOWN to R.string.unknown
        }
        state(R.id.service, R.id.service_bar, R.id.service_value, service.first, getString(service.second))

        // A closed port is drawn as off only once the network has been seen; before that it is
        // unknown.
        val port = when {
            s.adb.portOpen -> Mark.ON to R.string.port_open
            s.networkSeen -> Mark.OFF to R.string.port_closed
            else -> Mark.UNKNOWN to R.string.port_closed
        }
        state(R.id.network, R.id.network_bar, R.id.network_value, port.first, getString(port.second))

        // Not starting with the car is drawn in the neutral colour, not as off.
        val starts = if (s.startsWithCar) Mark.ON to R.string.yes else Mark.UNKNOWN to R.string.no
        state(R.id.starts, R.id.starts_bar, R.id.starts_value, starts.first, getString(starts.second))

        showRecent(s.recent)
    }

    private fun openAutostart() {
        // Once opening the list has failed, the button only closes the card.
        if (!autostartFailed && !openAutostartList()) {
            // Not marked done: the list could not be opened, so the card stays.
            autostartFailed = true
            autostartNote.setText(R.string.autostart_failed)
            autostartOpen.setText(R.string.close)
            return
        }
        // After a failure, a second tap lands here and closes the card, still recording the check.
        autostartDone = true
        autostartCard.visibility = View.GONE
        reader.execute {
            try {
                // Remember that the list was checked.
                autostart(this).confirm()
            } catch (e: IOException) {
                Log.w(TAG, "Could not save that the autostart list was checked: ${e.message}")
            }
        }
    }

    /**
     * listOfNotNull drops a missing launch intent; any stops at the first intent that opens.
     */
    private fun openAutostartList(): Boolean =
        listOfNotNull(
            // The autostart manager's own screen first, then its launcher entry.
            Intent().setComponent(
                ComponentName(AUTOSTART_APP, AUTOSTART_LIST)
            ),
            packageManager.getLaunchIntentForPackage(AUTOSTART_APP),
        ).any(::opened)

    /**
     * A missing or protected activity counts as not opened rather than crashing the screen.
     */
    private fun opened(intent: Intent): Boolean =
        try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }

    /**
     * Checked in order: a running request, then access, then the keep-on choice, then whether ADB
     * is up.
     */
    private fun headline(s: Snapshot): Triple<Mark, String, String> {
        // An access request is running.
        if (s.asking) {
            return Triple(Mark.RESTORING, getString(R.string.status_asking), getString(R.string.status_asking_detail))
        }
        if (!s.hasPermission) {
            return when (s.access) {
                Access.NOT_GRANTED -> Triple(Mark.OFF, getString(R.string.status_not_granted), getString(R.string.status_not_granted_detail))
                Access.NOT_ALLOWED -> Triple(Mark.OFF, getString(R.string.status_not_allowed), getString(R.string.status_not_allowed_detail))
                Access.NO_PORT -> Triple(Mark.OFF, getString(R.string.status_no_port), getString(R.string.status_no_port_detail))
                Access.DEBUGGING_OFF -> Triple(Mark.OFF, getString(R.string.status_debugging_off), getString(R.string.status_debugging_off_detail))
                // Without the permission, a GRANTED outcome still shows as needing access.
                null, Access.GRANTED -> Triple(Mark.UNKNOWN, getString(R.string.status_needs_access), getString(R.string.status_needs_access_detail))
            }
        }
        if (!s.keepsOn) {
            return Triple(Mark.UNKNOWN, getString(R.string.status_paused), getString(R.string.status_paused_detail))
        }
        if (s.adb.isUp(s.networkSeen)) {
            return Triple(Mark.ON, getString(R.string.status_on), getString(R.string.status_on_detail))
        }
        // Otherwise ADB is being restored; the latest event says why.
        val cause = s.recent.firstOrNull()?.let { getString(eventText(it.event)) }.orEmpty()
        return Triple(Mark.RESTORING, getString(R.string.status_restoring), cause)
    }

    private fun state(row: Int, bar: Int, value: Int, mark: Mark, text: String) {
        findViewById<View>(row).setBackgroundColor(getColor(mark.wash))
        findViewById<View>(bar).backgroundTintList = ColorStateList.valueOf(getColor(mark.bar))
        findViewById<TextView>(value).text = text
    }

    private fun showRecent(entries: List<Entry>) {
        // The same times and events leave the list as it is, so the view is not rebuilt every
        // second.
        val key = entries.map { it.atMs to it.event }
        if (key == shownRecent) return
        shownRecent = key

        recent.removeAllViews()
        if (entries.isEmpty()) {
            // An empty history shows a single dimmed "unknown" line.
            recent.addView(line(getString(R.string.unknown), R.color.text_dim))
            return
        }
        // Events from today show the time, older ones the date.
        val now = System.currentTimeMillis()
        for (e in entries) {
            val stamp = DateUtils.formatSameDayTime(e.atMs, now, DateFormat.SHORT, DateFormat.SHORT)
            val text = getString(eventText(e.event))
            recent.addView(line("$stamp  $text", colour(e.event)))
        }
    }

    private fun line(text: String, colour: Int): TextView =
        TextView(this, null, 0, R.style.Text_Line).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            this.text = text
            setTextColor(getColor(colour))
        }

    /**
     * Losses are drawn as off, recovery in progress as restoring, everything else dimmed.
     */
    private fun colour(e: Event): Int =
        when (e) {
            Event.OFF, Event.STOPPED, Event.CLOSED -> R.color.off
            Event.STILL_OFF, Event.NEEDS_WIFI, Event.NEEDS_APPROVAL -> R.color.restoring
            else -> R.color.text_dim
        }

    private fun eventText(e: Event): Int = when (e) {
        Event.OFF -> R.string.event_off
        Event.STOPPED -> R.string.event_stopped
        Event.CLOSED -> R.string.event_closed
        Event.STILL_OFF -> R.string.event_still_off
        Event.NEEDS_WIFI -> R.string.event_needs_wifi
        Event.NEEDS_APPROVAL -> R.string.event_needs_approval
        Event.SET_UP -> R.string.event_set_up
        Event.TURNED_ON -> R.string.event_turned_on
        Event.RESTARTED -> R.string.event_restarted
        Event.WIRELESS -> R.string.event_wireless
        Event.BACK -> R.string.event_back
    }
}

// How often the screen re-reads while it is up.
private const val REFRESH_MS = 1_000L
/**
 * How many of the latest events the recent list shows.
 */
private const val RECENT = 8
