package com.ixnonor.crafts.drawing_overlay

import android.content.Context
import android.graphics.Bitmap

/** Runs bitmaps through the x7 filter that was set last with e. */
class w7 private constructor() {
    private lateinit var filter: x7

    fun e(filter: x7) {
        this.filter = filter
    }

    /** Returns a new bitmap with the current filter applied; the given one is left as it is. */
    fun b(bitmap: Bitmap): Bitmap = filter.transform(bitmap)

    companion object {
        // The context is not needed by any filter; the caller hands it in all the same.
        fun b_2(context: Context) = w7()
    }
}
