package com.ixnonor.crafts.drawing_overlay

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

/** The info page on tracing; its button marks it shown, so the tracing bar skips it from then on. */
class TracingInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracing_info)

        val startTracingButton: LinearLayout = findViewById(R.id.startTracingButton)
        startTracingButton.setOnClickListener {
            // apply() writes to disk in the background; reads in this process see true at once.
            getSharedPreferences(packageName, MODE_PRIVATE).edit().putBoolean("TracingInfoPageShown", true).apply()
            // Without finish(), Back returns to this page.
            startActivity(Intent(this, DrawingImageListActivity::class.java))
        }
    }
}
