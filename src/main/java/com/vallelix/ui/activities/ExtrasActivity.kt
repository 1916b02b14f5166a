package com.vallelix.ui.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A screen the app only opens: it shows what it was opened with, one intent extra a line. The
 * screens themselves are outside this app.
 */
abstract class ExtrasActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        setContentView(TextView(this).apply {
            // Keys are sorted for a stable order. No extras gives an empty text.
            text = extras?.keySet().orEmpty().sorted().joinToString("\n") { key ->
                "$key: ${extras?.get(key).let { if (it is Array<*>) it.toList() else it }}"
            }
        })
    }

    companion object {
        /**
         * Key shared by every screen that takes the network.
         */
        const val EXTRA_NETWORK_EID = "networkEid"
    }
}
