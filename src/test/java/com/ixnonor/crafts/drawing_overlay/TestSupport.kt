package com.ixnonor.crafts.drawing_overlay

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.io.File

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Idles the main looper until done() holds; Glide and the segmenter work on threads of their own. */
fun idleUntil(done: () -> Boolean) {
    // At most 100 rounds of 50 ms, about five seconds, before timing out.
    repeat(100) {
        // Runs work that other threads posted to the main thread, such as Glide's results.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

fun click(activity: Activity, id: Int): Intent? {
    activity.findViewById<View>(id).performClick()
    // The next started intent not yet read, or null; each call consumes one.
    return shadowOf(activity).nextStartedActivity
}

/** A square of the given colour on white, a third of the picture's side from its border. */
fun picture(colour: Int, side: Int = 30): Bitmap {
    // With side 30, columns and rows 10..19 get the colour and the rest is white.
    val pixels = IntArray(side * side) { i -> if (i % side in side / 3 until side * 2 / 3 && i / side in side / 3 until side * 2 / 3) colour else Color.WHITE }
    return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
}

fun pngUri(bitmap: Bitmap): Uri {
    val file = File.createTempFile("picked", ".png", app.cacheDir)
    // PNG is lossless, so the exact colours reach the decoder; quality is ignored for PNG.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** Opens the option chooser on the gallery path and answers the picker with the picture, or cancels. */
fun chooserWithPicked(picture: Bitmap?): OptionChooserActivity {
    val intent = Intent(app, OptionChooserActivity::class.java).putExtra("fromGallery", true)
    val chooser = Robolectric.buildActivity(OptionChooserActivity::class.java, intent).setup().get()
    // setup() must have started the picker for a result; otherwise this throws.
    val picker = shadowOf(chooser).nextStartedActivityForResult.intent
    // RESULT_CANCELED comes with no data intent, as when the user backs out.
    shadowOf(chooser).receiveResult(picker, if (picture == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
        picture?.let { Intent().setData(pngUri(it)) })
    return chooser
}

/** Taps canvas drawing and reads back, through the provider, the picture handed on to ScreenTracingActivity. */
fun handedOn(chooser: OptionChooserActivity): Bitmap {
    // FileProvider keeps its roots in a static cache, while Robolectric gives each test a new cache folder.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    val tracing = click(chooser, R.id.canvasDrawingButton)!!
    assertEquals(ScreenTracingActivity::class.java.name, tracing.component!!.className)
    // Only the read-grant bit is checked; other flags may be set.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, tracing.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val uri = Uri.parse(tracing.getStringExtra("bitmap_uri"))
    return BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri))
}

/** Robolectric's MediaStore hands back a blank 100x100 bitmap; this one decodes the picked file as a device does. */
@Implements(MediaStore.Images.Media::class)
class DecodingMediaStore {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri))
    }
}
