/*
 * Tests the chooser's sketch and background-removal buttons on pictures picked through
 * chooserWithPicked and read back with handedOn. Sketch must draw edges dark on white, apply only
 * once per picture, and shrink a large picture to a longer side of 1024. The first background
 * removal must show a download dialog, cut out the subject and store modelDownloaded. After that,
 * the same chooser shows no new dialog, and a fresh chooser shows the removing message instead.
 */
package com.ixnonor.crafts.drawing_overlay

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DecodingMediaStore::class])
class FilterTest {
    @Test
    fun sketchDrawsTheEdgesDarkOnWhiteOnce() {
        val chooser = chooserWithPicked(picture(Color.BLACK))
        click(chooser, R.id.sketchConvertButton)
        val sketch = handedOn(chooser)
        // (10, 15) is the black square's first column. There gx = 0 - (255 + 2*255 + 255) = -1020,
        // which is clamped to 255, so the level is 0.
        assertTrue(Color.red(sketch.getPixel(10, 15)) < 100)
        // (15, 15) is inside the flat black square and (2, 2) is in the flat white border, so both
        // gradients are 0 and the level is 255.
        assertEquals(Color.WHITE, sketch.getPixel(15, 15))
        assertEquals(Color.WHITE, sketch.getPixel(2, 2))

        click(chooser, R.id.sketchConvertButton)
        // A second tap hands on the same pixels, so the sketch is not run over its own output.
        assertTrue(sketch.sameAs(handedOn(chooser)))
    }

    @Test
    fun sketchScalesALargePictureDownKeepingItsRatio() {
        val chooser = chooserWithPicked(Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888))
        click(chooser, R.id.sketchConvertButton)
        val sketch = handedOn(chooser)
        // For 2048x1024 the scale is 1024/2048 = 0.5, which gives 1024x512.
        assertEquals(1024 to 512, sketch.width to sketch.height)
    }

    @Test
    fun removeBackgroundCutsOutTheSubjectBehindADialog() {
        // On a device ML Kit's MlKitInitProvider does this; Robolectric starts no manifest provider.
        MlKitContext.initializeIfNeeded(app)
        val chooser = chooserWithPicked(picture(Color.RED))
        click(chooser, R.id.removeBgButton)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("Downloading model...", shadowOf(dialog).message)
        idleUntil { !dialog.isShowing }

        val cutOut = handedOn(chooser)
        assertEquals(Color.TRANSPARENT, cutOut.getPixel(2, 2))
        assertEquals(Color.RED, cutOut.getPixel(15, 15))
        assertTrue(app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getBoolean("modelDownloaded", false))
        click(chooser, R.id.removeBgButton)
        assertSame(dialog, ShadowDialog.getLatestDialog())

        // A fresh chooser reads the stored modelDownloaded flag, so it shows the removing message
        // and skips the download.
        click(chooserWithPicked(picture(Color.RED)), R.id.removeBgButton)
        val again = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("Removing Background...", shadowOf(again).message)
        idleUntil { !again.isShowing }
    }
}
