/*
 * Tests the Sparkles bars of MainActivity. The generator bar opens AnimeGeneratorActivity. The
 * tracing bar opens TracingInfoActivity until that page's start button stores
 * TracingInfoPageShown, and from then on the bar opens DrawingImageListActivity directly.
 */
package com.ixnonor.crafts.drawing_overlay

import android.content.Context
import com.ixnonor.crafts.animegenerator.AnimeGeneratorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun sparklesBarsOpenTheGeneratorAndTheInfoPageUntilItWasShown() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AnimeGeneratorActivity::class.java.name, click(main, R.id.animeGeneratorBar)!!.component!!.className)

        val info = click(main, R.id.tracingInfoBar)!!
        assertEquals(TracingInfoActivity::class.java.name, info.component!!.className)
        val infoPage = Robolectric.buildActivity(TracingInfoActivity::class.java, info).setup().get()
        assertEquals(DrawingImageListActivity::class.java.name, click(infoPage, R.id.startTracingButton)!!.component!!.className)
        assertTrue(app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getBoolean("TracingInfoPageShown", false))

        // Taps the same main activity again, so the bar must read the stored flag on each click
        // and not only at creation.
        assertEquals(DrawingImageListActivity::class.java.name, click(main, R.id.tracingInfoBar)!!.component!!.className)
    }
}
