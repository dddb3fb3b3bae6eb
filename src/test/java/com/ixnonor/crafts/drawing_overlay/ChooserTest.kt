/*
 * Tests OptionChooserActivity on its two entry paths from DrawingImageListActivity. One is a
 * gallery pick, answered through chooserWithPicked and decoded by DecodingMediaStore; the other is
 * a bundled image link. The tests check that the picture reaches sampleImg and is handed on as a
 * PNG through the provider. They also check that a cancelled pick shows a toast and finishes, that
 * a link hides the edit buttons, and that the drawing buttons start nothing before an image has
 * loaded.
 */
package com.ixnonor.crafts.drawing_overlay

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DecodingMediaStore::class])
class ChooserTest {
    @Test
    fun imageListOpensTheChooserOnTheGalleryOrOnAPicture() {
        val list = Robolectric.buildActivity(DrawingImageListActivity::class.java).setup().get()
        val gallery = click(list, R.id.galleryButton)!!
        assertEquals(OptionChooserActivity::class.java.name, gallery.component!!.className)
        assertTrue(gallery.getBooleanExtra("fromGallery", false))

        // The test expects child 2 to open link 1, which puts the thumbnails one place after their
        // link index.
        list.findViewById<LinearLayout>(R.id.imageListLayout).getChildAt(2).performClick()
        val link = list.resources.getStringArray(R.array.drawing_image_links)[1]
        assertEquals(link, shadowOf(list).nextStartedActivity.getStringExtra("imageLink"))
    }

    @Test
    fun galleryPickIsShownAndHandedOnThroughTheProvider() {
        val chooser = chooserWithPicked(picture(Color.BLUE))
        idleUntil { chooser.findViewById<ImageView>(R.id.sampleImg).drawable != null }
        val handed = handedOn(chooser)
        // In the 30-px picture the blue square covers pixels 10 to 19 on each axis, so (15, 15)
        // lies inside it.
        assertEquals(Color.BLUE, handed.getPixel(15, 15))
        // This cache file is the copy of the picture that is shared through the provider.
        assertTrue(File(chooser.cacheDir, "temp_bitmap.png").exists())
    }

    @Test
    fun cancelledPickToastsAndLeaves() {
        val chooser = chooserWithPicked(null)
        assertEquals("No image selected", ShadowToast.getTextOfLatestToast())
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun linkIsLoadedWithoutTheEditButtons() {
        val link = app.resources.getStringArray(R.array.drawing_image_links)[0]
        val intent = Intent(app, OptionChooserActivity::class.java).putExtra("imageLink", link)
        val chooser = Robolectric.buildActivity(OptionChooserActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.mainButtonsLayout).visibility)
        idleUntil { chooser.findViewById<ImageView>(R.id.sampleImg).drawable != null }
        // Checks the colour that the first bundled link is expected to show at (64, 64) once
        // loaded.
        assertEquals(Color.rgb(220, 40, 40), handedOn(chooser).getPixel(64, 64))
    }

    @Test
    fun drawingButtonsWaitForTheImage() {
        val intent = Intent(app, OptionChooserActivity::class.java).putExtra("imageLink", "missing")
        val chooser = Robolectric.buildActivity(OptionChooserActivity::class.java, intent).setup().get()
        // The elvis tries the second button only if the first one returned null, so both buttons
        // must start nothing while the missing link has not loaded.
        assertEquals(null, click(chooser, R.id.arDrawingButton) ?: click(chooser, R.id.canvasDrawingButton))
    }
}
