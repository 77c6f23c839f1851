package de.welranex.sysinfo

/** Ein Bereich des Berichts, z. B. "Akku", mit seinen Werten in Ausgabereihenfolge. */
data class Section(val id: String, val title: String, val entries: List<Entry>)

/**
 * Ein Wert des Berichts. Sensitive values (device name, IP addresses) are marked; percent holds the
 * usage in 0..100 behind a "… %" value, or null when it is unknown.
 */
data class Entry(
    val label: String,
    val value: String,
    val sensitive: Boolean = false,
    val percent: Int? = null,
)
