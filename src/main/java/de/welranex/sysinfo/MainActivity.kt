/*
 * Builds the report screen in code with no layout resource. The sections come from
 * Collector.collect(this), and each one adds a bold title view and then one text view per entry.
 * All of these go into a vertical list inside a scroll view.
 */
package de.welranex.sysinfo

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Zeigt den Bericht: je Bereich der Titel, darunter "Bezeichnung: Wert" je Eintrag. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 32)
        }
        Collector.collect(this).forEach { section ->
            list.addView(TextView(this).apply {
                text = section.title
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 24, 0, 8)
            })
            // Only the label and the value are shown here; sensitive and percent are not read.
            section.entries.forEach { e -> list.addView(TextView(this).apply { text = "${e.label}: ${e.value}" }) }
        }
        // The scroll view lets a report taller than the screen be scrolled.
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
