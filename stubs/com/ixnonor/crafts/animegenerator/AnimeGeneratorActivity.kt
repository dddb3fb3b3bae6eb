// Stand-in: the anime generator is another part of the larger app, and none of its code is here.
package com.ixnonor.crafts.animegenerator

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class AnimeGeneratorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Anime generator" })
    }
}
