// Stand-in for ML Kit's subject segmentation, which is not served here: it takes the background colour
// from the picture's border and makes the pixels near that colour transparent, keeping the rest.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import kotlin.math.abs

class SubjectSegmenterOptions private constructor(val foregroundBitmap: Boolean) {
    class Builder {
        private var foregroundBitmap = false

        fun enableForegroundBitmap() = apply { foregroundBitmap = true }

        fun build() = SubjectSegmenterOptions(foregroundBitmap)
    }
}

class SubjectSegmentationResult(val foregroundBitmap: Bitmap?)

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) {
    /** Works off the main thread; the task's listeners run on the main thread, as ML Kit's do. */
    fun process(image: InputImage): Task<SubjectSegmentationResult> = Tasks.call(executor) {
        // Keeps the pixels that are 48 or more off the border's mean in some channel; ML Kit
        // decides with a trained model.
        SubjectSegmentationResult(if (options.foregroundBitmap) cutOut(image.bitmapInternal!!) else null)
    }

    /** Holds no model of its own: the shared thread stays for the next client. */
    fun close() {}

    private fun cutOut(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val border = pixels.filterIndexed { i, _ -> i % w == 0 || i % w == w - 1 || i < w || i >= w * (h - 1) }
        val channels = listOf<(Int) -> Int>(Color::red, Color::green, Color::blue)
        val background = channels.map { channel -> border.sumOf(channel) / border.size }
        val cut = pixels.map { pixel ->
            if (channels.indices.all { abs(channels[it](pixel) - background[it]) < 48 }) Color.TRANSPARENT else pixel
        }
        return Bitmap.createBitmap(cut.toIntArray(), w, h, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}

object SubjectSegmentation {
    fun getClient(options: SubjectSegmenterOptions) = SubjectSegmenter(options)
}
