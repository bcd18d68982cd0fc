// Stand-in for the view properties the Kotlin Android Extensions plugin generated for
// R.layout.fragment_dashboard (the plugin is not part of this build): each one finds its view by id.
package kotlinx.android.synthetic.main.fragment_dashboard.view

import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import net.quasanor.prometheus.detex.R

val View.switch_tracker: SwitchCompat get() = findViewById(R.id.switch_tracker)

val View.interval_spinner: Spinner get() = findViewById(R.id.interval_spinner)

val View.spinner_container: LinearLayout get() = findViewById(R.id.spinner_container)

val View.text_device_id: TextView get() = findViewById(R.id.text_device_id)
