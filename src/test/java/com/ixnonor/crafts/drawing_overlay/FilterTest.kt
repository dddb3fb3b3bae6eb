package com.ixnonor.crafts.drawing_overlay

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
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
        chooser.findViewById<View>(R.id.sketchConvertButton).performClick()
        val sketch = handedOn(chooser)
        assertTrue(Color.red(sketch.getPixel(10, 15)) < 100)
        assertEquals(Color.WHITE, sketch.getPixel(15, 15))
        assertEquals(Color.WHITE, sketch.getPixel(2, 2))

        chooser.findViewById<View>(R.id.sketchConvertButton).performClick()
        assertTrue(sketch.sameAs(handedOn(chooser)))
    }

    @Test
    fun removeBackgroundCutsOutTheSubjectBehindADialog() {
        // On a device ML Kit's MlKitInitProvider does this; Robolectric starts no manifest provider.
        MlKitContext.initializeIfNeeded(app)
        val chooser = chooserWithPicked(picture(Color.RED))
        chooser.findViewById<View>(R.id.removeBgButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("Downloading model...", shadowOf(dialog).message)
        idleUntil { !dialog.isShowing }

        val cutOut = handedOn(chooser)
        assertEquals(Color.TRANSPARENT, cutOut.getPixel(2, 2))
        assertEquals(Color.RED, cutOut.getPixel(15, 15))
        assertTrue(app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getBoolean("modelDownloaded", false))

        chooserWithPicked(picture(Color.RED)).findViewById<View>(R.id.removeBgButton).performClick()
        assertEquals("Removing Background...", shadowOf(ShadowDialog.getLatestDialog() as ProgressDialog).message)
    }
}
