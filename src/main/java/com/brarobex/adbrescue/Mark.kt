package com.brarobex.adbrescue

/** A status level and the colours it is drawn with. */
enum class Mark(val bar: Int, val dot: Int, val wash: Int) {
    ON(R.color.on, R.color.on, R.color.on_wash),
    RESTORING(R.color.restoring, R.color.restoring, R.color.restoring_wash),
    OFF(R.color.off, R.color.off, R.color.off_wash),
    /**
     * No wash, so an unknown row keeps the plain background.
     */
    UNKNOWN(R.color.idle, R.color.text_dim, android.R.color.transparent),
}
