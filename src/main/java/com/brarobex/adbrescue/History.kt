package com.brarobex.adbrescue

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/** How many entries the history file keeps. */
private const val KEPT = 50

/**
 * Recent events, kept in a small file in device-protected storage.
 */
object History {

    /** The newest first. */
    @Synchronized
    fun recent(context: Context, count: Int): List<Entry> = lines(context.historyFile()).takeLast(count)
        .mapNotNull(this::parse)
        .asReversed()

    /**
     * The read, append and rewrite run under one lock so concurrent adds do not lose entries. Each
     * line is "<millis> <EVENT>", and only the newest KEPT lines stay.
     */
    @Synchronized
    fun add(context: Context, event: Event) {
        Log.i(TAG, "history: ${event.name}")
        val file = context.historyFile()
        val all = (
                lines(file) +
                    "${System.currentTimeMillis()} ${event.name}"
                ).takeLast(KEPT)
        /** Written to a spare file first, then renamed over the old one. */
        val spare = File("${file.path}.tmp")
        // If the write fails, the old file is left as it was and this event is dropped.
        try {
            spare.writeText(all.joinToString("\n"))
        } catch (e: IOException) {
            Log.w(TAG, "Could not save to the recent list: ${e.message}")
            return
        }
        spare.renameTo(file)
    }

    private fun lines(file: File): List<String> = if (file.isFile) {
        file.readLines().filter(String::isNotBlank)
    } else {
        emptyList()
    }

    private fun Context.historyFile(): File = File(
        createDeviceProtectedStorageContext().filesDir,
        "history.txt",
    )

    /** Reads one line as an entry, or null when it does not parse. */
    private fun parse(line: String): Entry? {
        // Lines with an unknown event name or a non-numeric time are skipped rather than failing
        // the read.
        val event = Event.entries
            .firstOrNull { it.name == line.substringAfter(' ') }
            ?: return null
        return Entry(line.substringBefore(' ').toLongOrNull() ?: return null, event)
    }
}
