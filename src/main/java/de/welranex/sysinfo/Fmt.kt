package de.welranex.sysinfo

import java.util.Locale
import kotlin.math.roundToInt

/** Deutsche Formatierung der Werte: Dezimalkomma und ein Leerzeichen vor der Einheit. */
object Fmt {
    private val UNITS = listOf("B", "KB", "MB", "GB", "TB", "PB")

    /** Bytes in 1024er-Stufen, z. B. 1536 -> "1,5 KB". Below 1024 the whole number is shown: "512 B". */
    fun bytes(b: Long): String {
        var v = b.toDouble()
        var i = 0
        while (v >= 1024 && i < UNITS.lastIndex) {
            v /= 1024
            i++
        }
        return if (i == 0) "$b B" else String.format(Locale.GERMANY, "%.1f %s", v, UNITS[i])
    }

    /** Millisekunden als "2 T. 3 Std. 4 Min.", days and hours left out while they are 0. */
    fun duration(ms: Long): String {
        val min = ms / 60_000
        val d = min / (24 * 60)
        val h = min / 60 % 24
        val m = min % 60
        return when {
            d > 0 -> "$d T. $h Std. $m Min."
            h > 0 -> "$h Std. $m Min."
            else -> "$m Min."
        }
    }

    /** Belegung in Prozent (0..100, gerundet), or null when total is 0 or less, so nothing divides by zero. */
    fun usagePercent(used: Long, total: Long): Int? =
        if (total <= 0) null else (used * 100.0 / total).roundToInt().coerceIn(0, 100)

    fun percentLabel(pct: Int?): String = if (pct == null) "unbekannt" else "$pct %"
}
