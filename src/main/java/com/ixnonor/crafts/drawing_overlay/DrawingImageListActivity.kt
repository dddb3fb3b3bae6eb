/*
 * Builds the list of pictures from the drawing_image_links string array, with a full-width
 * thumbnail loaded by Glide for each link and a gallery button above them. Each tap opens
 * OptionChooserActivity. The gallery button sends the extra fromGallery, and a thumbnail sends
 * imageLink holding its own link.
 */
package com.ixnonor.crafts.drawing_overlay

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

/** Lists the pictures to trace, after a gallery entry; each one opens OptionChooserActivity. */
class DrawingImageListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawing_image_list)

        val galleryButton: LinearLayout = findViewById(R.id.galleryButton)
        galleryButton.setOnClickListener {
            startActivity(Intent(this, OptionChooserActivity::class.java).putExtra("fromGallery", true))
        }

        val imageListLayout: LinearLayout = findViewById(R.id.imageListLayout)
        // This is 200 dp in pixels: on a density of 2.0, each thumbnail is 400 px tall.
        val thumbnailHeight = (200 * resources.displayMetrics.density).toInt()
        for (imageLink in resources.getStringArray(R.array.drawing_image_links)) {
            val thumbnail = ImageView(this)
            // Each thumbnail is appended after any children the layout already holds.
            imageListLayout.addView(thumbnail, LinearLayout.LayoutParams.MATCH_PARENT, thumbnailHeight)
            Glide.with(this).load(imageLink).fitCenter().into(thumbnail)
            thumbnail.setOnClickListener {
                startActivity(Intent(this, OptionChooserActivity::class.java).putExtra("imageLink", imageLink))
            }
        }
    }
}
