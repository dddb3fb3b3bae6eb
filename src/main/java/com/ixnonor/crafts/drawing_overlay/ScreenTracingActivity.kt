/*
 * Shows the image passed as a content URI over the screen so the user can trace it, with controls
 * for opacity, zoom, position and a lock. Dragging on the screen moves the overlay through the
 * activity's onTouchEvent, which accumulates translation in two fields. The zoom slider sets the
 * overlay's scale, and the opacity slider sets its image alpha. The lock flag freezes both
 * dragging and zoom. Tapping the arrow slides the slider panel down to a 56dp strip and back.
 */
package com.ixnonor.crafts.drawing_overlay

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

open class ScreenTracingActivity : AppCompatActivity() {

    private lateinit var overlayImageView: ImageView
    private lateinit var lockImageView: ImageView
    private lateinit var seekbarLayout: LinearLayout
    private lateinit var opacitySeekBar: SeekBar
    private lateinit var zoomSeekBar: SeekBar
    /**
     * Last pointer position, used to turn each move event into a delta.
     */
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    /**
     * Running overlay offset, kept here so each move adds to it rather than jumping the view back
     * to the touch point.
     */
    private var overlayTranslationX = 0f
    private var overlayTranslationY = 0f
    private lateinit var finalBitmap: Bitmap

    private lateinit var arrowImageView: ImageView
    private lateinit var popupAnimation: Animation
    private lateinit var popdownAnimation: Animation
    private var panelExpanded = true
    /**
     * Both are filled in after the first layout pass, because before that the panel's y and height
     * read as 0.
     */
    private var maxSlideOffset = 0f
    private var seekbarBaseY = 0f

    // lock state
    private var locked = false

    //Zoom scale
    private var zoomScale = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_tracing)


        overlayImageView = findViewById(R.id.overlayImage)
        lockImageView = findViewById(R.id.lockIconImageView)
        seekbarLayout = findViewById(R.id.seekbarLayout)
        opacitySeekBar = findViewById(R.id.opacitySeekBar)
        zoomSeekBar = findViewById(R.id.zoomSeekBar)
        arrowImageView = findViewById(R.id.arrowImageView)

        popupAnimation = AnimationUtils.loadAnimation(this, R.anim.popup)
        popdownAnimation = AnimationUtils.loadAnimation(this, R.anim.popdown)

        // The strip of panel left visible when collapsed, 56dp in pixels: 112px at density 2.
        val collapsedHeight = 56 * resources.displayMetrics.density
        seekbarLayout.post {
            seekbarBaseY = seekbarLayout.y
            // togglePanel translates by maxSlideOffset minus seekbarBaseY, which is height minus
            // collapsedHeight; a 400px panel at density 2 moves down 288px.
            maxSlideOffset = (seekbarBaseY + seekbarLayout.height - collapsedHeight)
        }

        arrowImageView.setOnClickListener { togglePanel() }

        // Locking disables the zoom slider and makes onTouchEvent ignore drags; the opacity slider
        // stays usable.
        lockImageView.setOnClickListener {
            if (locked) {
                locked = false
                lockImageView.setImageResource(R.drawable.unlocked_twotone)
                zoomSeekBar.setEnabled(true)
            } else {
                locked = true
                lockImageView.setImageResource(R.drawable.locked_twotone)
                zoomSeekBar.setEnabled(false)
            }
        }

        // Get image URI from Intent
        intent.getStringExtra("bitmap_uri")?.let {
            val uri = Uri.parse(it)
            // Decoded at full size on the main thread; use closes the stream once decoding
            // returns.
            finalBitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        }

        Glide.with(this).load(finalBitmap).fitCenter().into(overlayImageView)


        // Initialize opacity slider
        opacitySeekBar.progress = 100 // Default to full opacity
        opacitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps 0..100 to 0..255 in integer math, e.g. 50 gives 12750 / 100 = 127.
                overlayImageView.imageAlpha = progress * 255 / 100
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Initialize zoom slider
        val defaultScale = 1.0f
        val maxScale = 2.5f
        // The slider maps linearly onto scales 0.5 to 2.5, so scale 1.0 sits at (1.0 - 0.5) / 2.0
        // * 100 = 25.
        val defaultProgress = ((defaultScale - 0.5f) / (maxScale - 0.5f) * 100).toInt()
        zoomSeekBar.progress = defaultProgress


        zoomSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!locked) {
                    // Inverse of the mapping above: progress 0 gives 0.5, 25 gives 1.0 and 100
                    // gives 2.5. Scaling is about the view's pivot, its centre by default, so the
                    // drag offset is kept.
                    zoomScale = 0.5f + (progress / 100f) * (maxScale - 0.5f)
                    overlayImageView.scaleX = zoomScale
                    overlayImageView.scaleY = zoomScale
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Starts the view animation and the translationY animator together and rotates the arrow to
     * 270 when collapsing or 90 when expanding; the flag flips last so the next tap reverses the
     * move.
     */
    private fun togglePanel() {
        if (panelExpanded) {
            seekbarLayout.startAnimation(popdownAnimation)
            ObjectAnimator.ofFloat(seekbarLayout, "translationY", maxSlideOffset - seekbarBaseY).apply {
                duration = 200
                start()
            }
            arrowImageView.animate().rotation(270f).setDuration(200).start()
        } else {
            seekbarLayout.startAnimation(popupAnimation)
            ObjectAnimator.ofFloat(seekbarLayout, "translationY", 0f).apply {
                duration = 200
                start()
            }
            arrowImageView.animate().rotation(90f).setDuration(200).start()
        }
        panelExpanded = !panelExpanded
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        // Returning false while locked leaves the overlay where it is.
        if (locked) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Delta since the previous event, e.g. moving from x=100 to x=130 adds 30px to the
                // offset.
                val dx = event.x - lastTouchX
                val dy = event.y - lastTouchY

                overlayTranslationX += dx
                overlayTranslationY += dy

                overlayImageView.translationX = overlayTranslationX
                overlayImageView.translationY = overlayTranslationY

                // Updated after applying the delta so the next move measures from here, not from
                // the touch-down point.
                lastTouchX = event.x
                lastTouchY = event.y
            }
        }
        return true
    }

}
