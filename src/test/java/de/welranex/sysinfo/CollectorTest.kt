/*
 * Runs Collector.collect against the Robolectric application. Memory figures are set on the
 * ActivityManager shadow, and the battery state is sent as a sticky broadcast. The tests check the
 * order of the section ids and the German unit formatting. They also check that a section whose
 * service fails, or whose data is missing, is reduced to a single note while the others still
 * fill.
 */
package de.welranex.sysinfo

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CollectorTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Sets what ActivityManager reports through its shadow, so later collect calls in the same
     * test see these figures.
     */
    private fun setMemory(total: Long, avail: Long) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = total; availMem = avail })
    }

    /**
     * Maps label to value for the section with this id; first throws if no section has it.
     */
    private fun List<Section>.values(id: String) = first { it.id == id }.entries.associate { it.label to it.value }

    @Test
    fun collectsElevenSectionsInOrderFromTheDevice() {
        // 150 of 255 is 58.8 percent, and the expected value is "58 %", not rounded up.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 255))
        // 4 GiB total and 1 GiB free give 3 GiB used, which is 75 % usage.
        setMemory(4L shl 30, 1L shl 30)

        val report = Collector.collect(app)

        assertEquals(listOf("device", "system", "cpu", "memory", "storage", "display", "battery",
            "network", "security", "features", "sensors"), report.map { it.id })
        assertEquals("58 %", report.values("battery")["Ladestand"])
        val ram = report.values("memory")
        assertEquals(listOf("4,0 GB", "1,0 GB", "3,0 GB", "75 %"),
            listOf("RAM gesamt", "RAM verfügbar", "RAM belegt", "RAM-Auslastung").map { ram[it] })
    }

    @Test
    fun aFailingSectionOrMissingBatteryEndsAsNoteWhileTheOthersFill() {
        // Every service passes through except the keyguard, which throws.
        val broken = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.KEYGUARD_SERVICE) throw SecurityException() else super.getSystemService(name)
        }
        val report = Collector.collect(broken)

        val note = listOf(Entry("Hinweis", "nicht lesbar"))
        assertEquals(note, report.first { it.id == "security" }.entries)
        // No battery broadcast is sent in this test, so battery also ends as the note.
        assertEquals(note, report.first { it.id == "battery" }.entries)
        // Features still has all 14 entries, so one failure does not stop the others.
        assertEquals(14, report.first { it.id == "features" }.entries.size)
    }

    @Test
    fun memoryShowsUnitStepsAndSurvivesAZeroTotal() {
        // 1024 reaches the first 1024 step ("1,0 KB"), while 1023 stays in whole bytes; used is
        // 1024 − 1023 = 1.
        setMemory(1024, 1023)
        assertEquals(listOf("1,0 KB", "1023 B", "1 B"),
            Collector.collect(app).values("memory").let { m -> listOf(m["RAM gesamt"], m["RAM verfügbar"], m["RAM belegt"]) })

        // A zero total must not divide; "unbekannt" is the label for a null percent.
        setMemory(0, 0)
        val ram = Collector.collect(app).values("memory")
        assertEquals("0 B", ram["RAM gesamt"])
        assertEquals("unbekannt", ram["RAM-Auslastung"])
    }
}
