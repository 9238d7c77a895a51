package com.brarobex.adbrescue

/**
 * Measures how long the head unit has been awake since it last slept, from the gap between
 * [elapsedMs] (which keeps counting in sleep) and [awakeMs] (which does not). The largest gap seen is
 * remembered; a gap more than a second past it means the unit slept again, and the awake period
 * starts over.
 *
 * [lastStartMs] is used instead of the start of the awake period when it falls inside that period.
 */
class WakeClock(
    private val elapsedMs: () -> Long,
    private val awakeMs: () -> Long,
    private val lastStartMs: () -> Long? = { null },
) {
    private var sleptFor: Long? = null
    private var sinceMs = 0L

    @Synchronized
    fun awakeForMs(): Long {
        val now = elapsedMs()
        val asleep = now - awakeMs()
        val before = sleptFor
        if (before == null) {
            // First reading: a gap of up to a second is noise, so the unit counts as awake since boot.
            sinceMs = if (asleep <= SLEEP_NOISE_MS) 0L else now
        } else if (asleep > before + SLEEP_NOISE_MS) {
            // The gap jumped past the last reading: the unit slept again.
            sinceMs = now
        }
        // The remembered gap only grows, so each new sleep is measured against the largest gap so
        // far.
        if (before == null || asleep > before) sleptFor = asleep
        // A start inside the awake period wins: now 50,000, since 20,000, start 30,000 gives
        // 20,000, while start 10,000 gives 30,000.
        return now - (lastStartMs()?.takeIf { it in sinceMs..now } ?: sinceMs)
    }
}
