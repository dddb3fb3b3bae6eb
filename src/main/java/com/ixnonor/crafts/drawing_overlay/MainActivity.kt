/*
 * Hosts SparklesFragment in the content view. The null check adds it only on first creation,
 * because on recreation the fragment manager restores it.
 */
package com.ixnonor.crafts.drawing_overlay

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/** The launcher: shows the Sparkles tab. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SparklesFragment()).commit()
        }
    }
}
