// Stands in for the JS Date: a time value in ms (NaN when invalid), getters in local time,
// toISOString in UTC, parsing of ISO/Supabase timestamps.
package io.dcloud.uts

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

open class Date {
    private val time: Double

    constructor() { time = System.currentTimeMillis().toDouble() }
    /**
     * Unlike JS Date, a time beyond ±8.64e15 ms stays valid here instead of becoming NaN.
     */
    constructor(ms: Number) { time = ms.toDouble() }
    constructor(text: String) { time = parse(text) }

    fun getTime(): Number = if (time.isNaN()) time else jsNum(time.toLong())

    fun toISOString(): String {
        if (time.isNaN()) throw UTSError("Invalid time value")
        return ISO.format(Instant.ofEpochMilli(time.toLong()))
    }

    private fun local(get: (ZonedDateTime) -> Int): Number =
        if (time.isNaN()) Double.NaN else get(Instant.ofEpochMilli(time.toLong()).atZone(ZoneId.systemDefault()))

    fun getFullYear(): Number = local { it.year }
    fun getMonth(): Number = local { it.monthValue - 1 }
    fun getDate(): Number = local { it.dayOfMonth }
    fun getHours(): Number = local { it.hour }
    fun getMinutes(): Number = local { it.minute }

    companion object {
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        private val FORM = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d+))?)?)?\s*(Z|[+-]\d{2}(?::?\d{2})?)?$""")

        fun now(): Number = System.currentTimeMillis()

        /** Date-only text is UTC, a date-time without offset is local time (as in JS). */
        private fun parse(text: String): Double {
            // Only ISO-style text parses here; other date forms that JS engines commonly accept
            // give NaN.
            val m = FORM.find(text.trim()) ?: return Double.NaN
            val g = m.groupValues
            return try {
                val nanos = if (g[7].isEmpty()) 0 else g[7].padEnd(9, '0').substring(0, 9).toInt()
                val ldt = if (g[4].isEmpty()) LocalDate.of(g[1].toInt(), g[2].toInt(), g[3].toInt()).atStartOfDay()
                else LocalDateTime.of(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].ifEmpty { "0" }.toInt(), nanos)
                val zone: ZoneId = when {
                    g[8].isNotEmpty() -> ZoneOffset.of(if (g[8] == "Z") "Z" else if (g[8].length == 3) g[8] + ":00" else g[8])
                    g[4].isEmpty() -> ZoneOffset.UTC
                    else -> ZoneId.systemDefault()
                }
                ldt.atZone(zone).toInstant().toEpochMilli().toDouble()
            } catch (_: Exception) {
                Double.NaN
            }
        }
    }
}
