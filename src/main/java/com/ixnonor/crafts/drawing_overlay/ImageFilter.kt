package com.ixnonor.crafts.drawing_overlay

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.hypot

/** One filter of ImageFilterRunner's chain: resize, smooth or sketch. */
class ImageFilter private constructor(val transform: (Bitmap) -> Bitmap) {

    companion object {
        /** Scales down so that the longer side is at most 1024 px, keeping the ratio. */
        fun resize() = ImageFilter { bitmap ->
            val scale = 1024f / maxOf(bitmap.width, bitmap.height)
            // A picture already within 1024 px comes back as the same object, not a copy.
            // 2048x1024 gives scale 0.5, so 1024x512.
            if (scale >= 1f) bitmap
            else Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        }

        /** A 3x3 box blur. */
        fun smooth() = ImageFilter { bitmap ->
            eachPixel(bitmap) { at ->
                val around = (-1..1).flatMap { dy -> (-1..1).map { dx -> at(dx, dy) } }
                // At the border the clamped edge pixels count more than once; each channel's sum
                // of nine is truncated by /9.
                Color.argb(around.sumOf { Color.alpha(it) } / 9, around.sumOf { Color.red(it) } / 9,
                    around.sumOf { Color.green(it) } / 9, around.sumOf { Color.blue(it) } / 9)
            }
        }

        /** Grey-level edges (Sobel magnitude) drawn dark on white, so flat areas come out white. */
        fun sketch() = ImageFilter { bitmap ->
            eachPixel(bitmap) { at ->
                fun grey(dx: Int, dy: Int) = at(dx, dy).let { (Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000 }
                // Sobel kernels; each of gx and gy lies within -1020..1020.
                val gx = grey(1, -1) + 2 * grey(1, 0) + grey(1, 1) - grey(-1, -1) - 2 * grey(-1, 0) - grey(-1, 1)
                val gy = grey(-1, 1) + 2 * grey(0, 1) + grey(1, 1) - grey(-1, -1) - 2 * grey(0, -1) - grey(1, -1)
                // Flat areas give 0 and so white; the magnitude can reach about 1442, hence the
                // cap at 255.
                val level = 255 - minOf(255, hypot(gx.toFloat(), gy.toFloat()).toInt())
                Color.rgb(level, level, level)
            }
        }

        /** Builds a bitmap of the same size from each pixel's neighbours; at(dx, dy) clamps at the border. */
        private fun eachPixel(bitmap: Bitmap, pixel: ((Int, Int) -> Int) -> Int): Bitmap {
            val w = bitmap.width
            val h = bitmap.height
            val source = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            // Row i / w, column i % w; clamping repeats edge pixels past the border.
            val result = IntArray(w * h) { i ->
                pixel { dx, dy -> source[(i / w + dy).coerceIn(0, h - 1) * w + (i % w + dx).coerceIn(0, w - 1)] }
            }
            return Bitmap.createBitmap(result, w, h, Bitmap.Config.ARGB_8888)
        }
    }
}
