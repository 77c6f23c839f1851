/*
 * Gathers a snapshot of device, OS, hardware, power and connection facts into an ordered list of
 * titled sections. collect calls eleven private readers in a fixed order, and safe wraps each one,
 * timing and logging it and turning any throwable into a one-entry placeholder section, so a
 * failing reader cannot abort the others. The readers share no state. They read static Build
 * fields, system services from the Context, sysfs files and the sticky battery broadcast, and each
 * returns Entry rows with values already formatted as text, often through Fmt. The device name and
 * IP addresses are passed with sensitive = true.
 */
package de.welranex.sysinfo

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.File
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlin.math.sqrt

object Collector {
    private const val TAG = "DwSysInfo.Collector"

    /** Liest alle Bereiche nacheinander aus. Jeder Bereich wird einzeln abgesichert. */
    fun collect(c: Context): List<Section> = listOf(
        safe("device", "Gerät") { device(c) },
        safe("system", "System") { system() },
        safe("cpu", "Prozessor") { cpu() },
        safe("memory", "Arbeitsspeicher") { memory(c) },
        safe("storage", "Speicherplatz") { storage() },
        safe("display", "Display") { display(c) },
        safe("battery", "Akku") { battery(c) },
        safe("network", "Netzwerk") { network(c) },
        safe("security", "Sicherheit") { security(c) },
        safe("features", "Funktionen") { features(c) },
        safe("sensors", "Sensoren") { sensors(c) },
    )

    /**
     * Führt einen Bereich aus und fängt jede Ausnahme ab — auch Error-Throwables wie
     * LinkageError. Ein fehlerhafter Bereich liefert nur einen Hinweis-Eintrag.
     */
    private fun safe(id: String, title: String, f: () -> List<Entry>): Section {
        // The start time is taken before f runs, so the logged duration covers the whole reader,
        // including its service lookups.
        val t0 = SystemClock.elapsedRealtime()
        return try {
            val entries = f()
            // Only the success path logs a count and a duration. Section keeps the same id and
            // title in both branches, so callers can match sections by id whether or not the
            // reader failed.
            Log.d(TAG, "$id: ${entries.size} Werte in ${SystemClock.elapsedRealtime() - t0} ms")
            Section(id, title, entries)
        } catch (t: Throwable) {
            // Only the throwable's class name is logged, not its message. The placeholder entry
            // replaces every entry the reader might have produced, even ones built before the
            // failure.
            Log.w(TAG, "$id fehlgeschlagen: ${t.javaClass.simpleName}")
            Section(id, title, listOf(Entry("Hinweis", "nicht lesbar")))
        }
    }

    /**
     * Every boolean in every section becomes German text through this helper, so all yes/no values
     * look the same.
     */
    private fun yn(b: Boolean) = if (b) "Ja" else "Nein"

    private fun device(c: Context): List<Entry> {
        val out = mutableListOf(
            Entry("Hersteller", Build.MANUFACTURER),
            Entry("Marke", Build.BRAND),
            Entry("Modell", Build.MODEL),
            Entry("Produkt", Build.PRODUCT),
            Entry("Gerät", Build.DEVICE),
            Entry("Board", Build.BOARD),
            Entry("Hardware", Build.HARDWARE),
        )
        // The lookup is wrapped on its own, so a failing or missing setting only drops the
        // optional name row. The Build rows above it are kept, and the whole section is not
        // replaced by the placeholder.
        runCatching {
            val name = Settings.Global.getString(c.contentResolver, Settings.Global.DEVICE_NAME)
            if (!name.isNullOrBlank()) out.add(Entry("Gerätename", name, sensitive = true))
        }
        return out
    }

    private fun system(): List<Entry> = listOf(
        Entry("Android-Version", Build.VERSION.RELEASE),
        Entry("API-Level", Build.VERSION.SDK_INT.toString()),
        Entry("Sicherheitspatch", Build.VERSION.SECURITY_PATCH),
        Entry("Build-ID", Build.ID),
        Entry("Build-Typ", Build.TYPE),
        Entry("Kernel", System.getProperty("os.version") ?: "unbekannt"),
        Entry("Sprache", Locale.getDefault().toLanguageTag()),
        Entry("Zeitzone", TimeZone.getDefault().id),
        Entry("Betriebszeit", Fmt.duration(SystemClock.elapsedRealtime())),
    )

    /**
     * Returns null when the file is missing or unreadable or its trimmed text is not a whole
     * number. Callers can use mapNotNull and skip such cores without handling errors.
     */
    private fun readLong(path: String): Long? =
        runCatching { File(path).readText().trim().toLongOrNull() }.getOrNull()

    private fun cpu(): List<Entry> {
        val cores = Runtime.getRuntime().availableProcessors()
        val out = mutableListOf(
            Entry("Kerne", cores.toString()),
            Entry("Architektur (ABI)", Build.SUPPORTED_ABIS.joinToString(", ")),
        )
        // The SoC fields are read only on API 31 and above. Values equal to Build.UNKNOWN are left
        // out rather than shown as placeholder text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.SOC_MANUFACTURER != Build.UNKNOWN) out.add(Entry("SoC-Hersteller", Build.SOC_MANUFACTURER))
            if (Build.SOC_MODEL != Build.UNKNOWN) out.add(Entry("SoC-Modell", Build.SOC_MODEL))
        }
        // Höchsten Takt (in kHz) über alle Kerne ermitteln.
        val max = (0 until cores).mapNotNull {
            // Core indices run from 0 to availableProcessors() - 1. A core whose cpufreq file is
            // absent yields null, and if no file is readable, maxOrNull() gives null and no clock
            // row is added.
            readLong("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq")
        }.maxOrNull()
        // Values below 100,000 kHz are dropped. Example: 2,841,600 kHz becomes 2,8416 and is
        // printed with the German locale as "2,84 GHz".
        if (max != null && max >= 100_000) out.add(
            Entry("Maximaltakt", String.format(Locale.GERMANY, "%.2f GHz", max / 1_000_000.0))
        )
        return out
    }

    private fun memory(c: Context): List<Entry> {
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills the MemoryInfo that also() passes to it, so mi holds the values from
        // this single call.
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // The subtraction is clamped at 0, so a negative difference never reaches Fmt.bytes or the
        // percentage.
        val used = (mi.totalMem - mi.availMem).coerceAtLeast(0)
        val pct = Fmt.usagePercent(used, mi.totalMem)
        return listOf(
            Entry("RAM gesamt", Fmt.bytes(mi.totalMem)),
            Entry("RAM verfügbar", Fmt.bytes(mi.availMem)),
            Entry("RAM belegt", Fmt.bytes(used)),
            Entry("RAM-Auslastung", Fmt.percentLabel(pct), percent = pct),
            Entry("Speicherknappheit", yn(mi.lowMemory)),
            Entry("Warnschwelle", Fmt.bytes(mi.threshold)),
        )
    }

    private fun storage(): List<Entry> {
        // Only the data partition is measured. availableBytes counts the space this app could use,
        // so "Frei" plus "Belegt" always adds up to totalBytes.
        val st = StatFs(Environment.getDataDirectory().path)
        val total = st.totalBytes
        val free = st.availableBytes
        val used = (total - free).coerceAtLeast(0)
        val pct = Fmt.usagePercent(used, total)
        return listOf(
            Entry("Interner Speicher gesamt", Fmt.bytes(total)),
            Entry("Frei", Fmt.bytes(free)),
            Entry("Belegt", Fmt.bytes(used)),
            Entry("Belegung", Fmt.percentLabel(pct), percent = pct),
        )
    }

    private fun display(c: Context): List<Entry> {
        val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        val display = wm.defaultDisplay
        // getRealMetrics is used, so the resolution below is the full panel size read from the
        // default display.
        display.getRealMetrics(dm)
        val out = mutableListOf(
            Entry("Auflösung", "${dm.widthPixels} x ${dm.heightPixels} px"),
            Entry("Dichte", "${dm.densityDpi} dpi"),
            Entry("Skalierung", String.format(Locale.GERMANY, "%.2f", dm.density)),
        )
        // The check keeps the division from running with zero or negative DPI. Example: 1080 px /
        // 400 dpi = 2.7 in and 2400 px / 400 dpi = 6.0 in, so the diagonal is sqrt(7.29 + 36) ≈
        // 6.58, shown as "6,6 Zoll".
        if (dm.xdpi > 0f && dm.ydpi > 0f) {
            val wIn = dm.widthPixels / dm.xdpi
            val hIn = dm.heightPixels / dm.ydpi
            out.add(Entry("Diagonale (ca.)", String.format(Locale.GERMANY, "%.1f Zoll", sqrt((wIn * wIn + hIn * hIn).toDouble()))))
        }
        out.add(Entry("Bildwiederholrate", String.format(Locale.GERMANY, "%.0f Hz", display.refreshRate)))
        // Mode rates are rounded before duplicates are removed. Example: modes at 60.0, 90.0,
        // 120.0 and 60.0 Hz become [60, 90, 120], shown as "60, 90, 120 Hz". With only one
        // distinct rate, no list is added.
        val rates = display.supportedModes.map { it.refreshRate.roundToInt() }.distinct().sorted()
        if (rates.size > 1) out.add(Entry("Unterstützte Raten", rates.joinToString(", ") + " Hz"))
        out.add(Entry("HDR", yn(display.isHdr)))
        return out
    }

    private fun battery(c: Context): List<Entry> {
        // Passing a null receiver registers nothing and only returns the last sticky battery
        // broadcast. If none exists, this section contains just the note entry.
        val intent = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return listOf(Entry("Hinweis", "nicht lesbar"))
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "Lädt"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "Entlädt"
            BatteryManager.BATTERY_STATUS_FULL -> "Voll"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Lädt nicht"
            else -> "Unbekannt"
        }
        val plugged = when (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
            BatteryManager.BATTERY_PLUGGED_AC -> "Netzteil"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Kabellos"
            else -> "Keine"
        }
        val health = when (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "Gut"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Überhitzt"
            BatteryManager.BATTERY_HEALTH_DEAD -> "Defekt"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Überspannung"
            BatteryManager.BATTERY_HEALTH_COLD -> "Zu kalt"
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Fehler"
            else -> "Unbekannt"
        }
        val out = mutableListOf<Entry>()
        // A level is shown only with a known level and a positive scale, which also prevents
        // division by zero. Integer division truncates, so level 57 with scale 100 gives "57 %",
        // and level 1 with scale 3 gives "33 %".
        if (level >= 0 && scale > 0) out.add(Entry("Ladestand", "${level * 100 / scale} %"))
        out.add(Entry("Status", status))
        out.add(Entry("Stromquelle", plugged))
        out.add(Entry("Zustand", health))
        // Int.MIN_VALUE as the default tells a missing extra apart from a real reading. The value
        // is in tenths of a degree, so 312 becomes "31,2 °C".
        intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE }?.let { out.add(Entry("Temperatur", String.format(Locale.GERMANY, "%.1f °C", it / 10.0))) }
        intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0).takeIf { it > 0 }?.let { out.add(Entry("Spannung", "$it mV")) }
        intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)?.takeIf { it.isNotBlank() }?.let { out.add(Entry("Technologie", it)) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The cycle-count extra is read only on API 34 and above. The default of -1 means a
            // missing extra adds no row.
            intent.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1).takeIf { it >= 0 }
                ?.let { out.add(Entry("Ladezyklen", it.toString())) }
        }
        // Android documents CURRENT_NOW in microamperes, so the division below gives milliamperes,
        // truncated toward zero. Example: -1,234,567 becomes "-1234 mA", and the sign is kept.
        val bm = c.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // MIN_VALUE und 0 gelten als nicht verfügbar.
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            .takeIf { it != Int.MIN_VALUE && it != 0 }
            ?.let { out.add(Entry("Aktueller Strom", "${it / 1000} mA")) }
        return out
    }

    private fun network(c: Context): List<Entry> {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Ohne aktives Netz: nur Netze mit Internetzugang, geprüfte zuerst, dann WLAN.
        val net = cm.activeNetwork
            ?: cm.allNetworks
                .mapNotNull { n -> cm.getNetworkCapabilities(n)?.let { n to it } }
                .filter { (_, caps) -> caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
                .sortedWith(
                    compareByDescending<Pair<Network, NetworkCapabilities>> {
                        // Booleans sort with true above false, so descending order puts validated
                        // networks first. Example: validated mobile data wins over an unvalidated
                        // Wi-Fi network, and Wi-Fi only breaks ties.
                        it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    }.thenByDescending { it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
                )
                .firstOrNull()?.first
            ?: return listOf(Entry("Verbindung", "Keine aktive Verbindung"))
        // The capabilities are fetched again for the chosen network, because activeNetwork does
        // not come with them. A null result means the network is gone and gives a single entry.
        val caps = cm.getNetworkCapabilities(net)
            ?: return listOf(Entry("Verbindung", "Keine Angaben"))

        // One network can have several transports, for example Wi-Fi together with VPN. All that
        // match are listed in this fixed order, and "Andere" is used when none match.
        val transports = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("WLAN")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("Mobilfunk")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("Ethernet")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("Bluetooth")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
        }

        // The metered row inverts NET_CAPABILITY_NOT_METERED. "Ja" means the network lacks that
        // capability.
        val out = mutableListOf(
            Entry("Verbindungsart", transports.ifEmpty { listOf("Andere") }.joinToString(", ")),
            Entry("Internetzugang", yn(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))),
            Entry("Von Android geprüft", yn(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))),
            Entry("Getaktet (Datenvolumen)", yn(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))),
        )
        // 0 bedeutet bei Android: nicht bekannt.
        if (caps.linkDownstreamBandwidthKbps > 0) out.add(Entry("Download (Schätzwert)", "${caps.linkDownstreamBandwidthKbps / 1000} Mbit/s"))
        // Integer division truncates kbps to whole Mbit/s. Example: 54,000 kbps is shown as "54
        // Mbit/s".
        if (caps.linkUpstreamBandwidthKbps > 0) out.add(Entry("Upload (Schätzwert)", "${caps.linkUpstreamBandwidthKbps / 1000} Mbit/s"))

        // Nur die Adressen ohne Präfixlänge; als vertraulich markiert.
        val ips = cm.getLinkProperties(net)?.linkAddresses?.mapNotNull { ap ->
            ap.address?.hostAddress
        } ?: emptyList()
        // Null link properties and addresses without a hostAddress give an empty list, and then no
        // IP row is added.
        if (ips.isNotEmpty()) out.add(Entry("IP-Adressen", ips.joinToString(", "), sensitive = true))
        return out
    }

    private fun security(c: Context): List<Entry> {
        val km = c.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val dpm = c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val enc = when (dpm.storageEncryptionStatus) {
            DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED -> "Nicht unterstützt"
            DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE -> "Nicht aktiv"
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE,
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY,
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER -> "Aktiv"
            else -> "Unbekannt"
        }
        // Any failure reading the setting, and any value other than 1, is reported as "Nein".
        val adb = runCatching { Settings.Global.getInt(c.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1 }
            .getOrDefault(false)
        return listOf(
            Entry("Bildschirmsperre gesichert", yn(km.isDeviceSecure)),
            Entry("Speicherverschlüsselung", enc),
            Entry("USB-Debugging aktiv", yn(adb)),
        )
    }

    private fun features(c: Context): List<Entry> {
        val pm = c.packageManager
        // The order of the pairs sets the row order, and each feature is checked separately with
        // hasSystemFeature.
        return listOf(
            "WLAN" to PackageManager.FEATURE_WIFI,
            "WLAN Direct" to PackageManager.FEATURE_WIFI_DIRECT,
            "Bluetooth" to PackageManager.FEATURE_BLUETOOTH,
            "Bluetooth LE" to PackageManager.FEATURE_BLUETOOTH_LE,
            "NFC" to PackageManager.FEATURE_NFC,
            "Telefonie" to PackageManager.FEATURE_TELEPHONY,
            "GPS" to PackageManager.FEATURE_LOCATION_GPS,
            "Kamera (Rückseite)" to PackageManager.FEATURE_CAMERA,
            "Kamera (Front)" to PackageManager.FEATURE_CAMERA_FRONT,
            "Blitz" to PackageManager.FEATURE_CAMERA_FLASH,
            "Fingerabdruck" to PackageManager.FEATURE_FINGERPRINT,
            "Gesichtserkennung" to PackageManager.FEATURE_FACE,
            "USB-Host" to PackageManager.FEATURE_USB_HOST,
            "Infrarot" to PackageManager.FEATURE_CONSUMER_IR,
        ).map { (label, f) -> Entry(label, yn(pm.hasSystemFeature(f))) }
    }

    private fun sensors(c: Context): List<Entry> {
        val sm = c.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val all = sm.getSensorList(Sensor.TYPE_ALL)
        // The count row comes before the per-sensor rows, so the number stays first even if the
        // list is long.
        val out = mutableListOf(Entry("Anzahl", all.size.toString()))
        // Example: the stringType "android.sensor.accelerometer" is shortened to "accelerometer",
        // and the vendor is appended after a comma. Each sensor name becomes a row label, so two
        // sensors with the same name give two rows.
        all.forEach { s ->
            // Nur die letzte Komponente des Typnamens.
            out.add(Entry(s.name, "${s.stringType.substringAfterLast('.')}, ${s.vendor}"))
        }
        return out
    }
}
