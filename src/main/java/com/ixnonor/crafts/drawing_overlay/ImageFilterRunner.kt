package com.ixnonor.crafts.drawing_overlay

import android.content.Context
import android.graphics.Bitmap

/** Runs bitmaps through the ImageFilter that was set last with setFilter. */
class ImageFilterRunner private constructor() {
    /**
     * Set by setFilter; applyFilter before that throws UninitializedPropertyAccessException.
     */
    private lateinit var filter: ImageFilter

    /**
     * Replaces the previous filter; filters set earlier are not kept.
     */
    fun setFilter(filter: ImageFilter) {
        this.filter = filter
    }

    /** Returns a new bitmap with the current filter applied; the given one is left as it is. */
    fun applyFilter(bitmap: Bitmap): Bitmap = filter.transform(bitmap)

    companion object {
        // The context is not needed by any filter; the caller hands it in all the same.
        fun create(context: Context) = ImageFilterRunner()
    }
}
