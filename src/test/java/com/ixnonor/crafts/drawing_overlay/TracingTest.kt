/*
 * Tests the overlay controls of ScreenTracingActivity and the preview of CameraOverlayActivity.
 * Both activities start with bitmap_uri pointing to a PNG of a blue square, and each test waits
 * for the overlay to load. The first test drives the opacity and zoom sliders, a drag, the lock
 * that freezes them, and the arrow that slides the control panel away and back. The second test
 * follows the permission and surface callbacks to show that the camera opens only once both are
 * present, and that it is released when the surface goes.
 */
package com.ixnonor.crafts.drawing_overlay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TracingTest {
    /**
     * Returns the controller rather than the activity, so the camera test can drive the later
     * lifecycle steps itself.
     */
    private fun <T : Activity> tracing(type: Class<T>) = Robolectric.buildActivity(type,
        Intent(app, type).putExtra("bitmap_uri", pngUri(picture(Color.BLUE)).toString())).setup()

    private fun overlayShown(activity: Activity): ImageView {
        val overlay = activity.findViewById<ImageView>(R.id.overlayImage)
        idleUntil { overlay.drawable != null }
        return overlay
    }

    /**
     * Sends a single-pointer event straight to the activity's onTouchEvent; the Boolean it returns
     * tells whether the event was taken.
     */
    private fun drag(activity: Activity, action: Int, x: Float, y: Float) =
        activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun overlayFollowsSlidersDragLockAndArrow() {
        val screen = tracing(ScreenTracingActivity::class.java).get()
        val overlay = overlayShown(screen)
        val zoom = screen.findViewById<SeekBar>(R.id.zoomSeekBar)
        screen.findViewById<SeekBar>(R.id.opacitySeekBar).progress = 50
        // The expected 127 is half of 255 rounded down.
        assertEquals(127, overlay.imageAlpha)
        zoom.progress = 100
        assertEquals(2.5f, overlay.scaleX)
        drag(screen, MotionEvent.ACTION_DOWN, 10f, 10f)
        drag(screen, MotionEvent.ACTION_MOVE, 40f, 30f)
        // The drag from (10, 10) to (40, 30) moves the overlay by (30, 20).
        assertEquals(30f, overlay.translationX)
        assertEquals(20f, overlay.translationY)

        val lock = screen.findViewById<ImageView>(R.id.lockIconImageView)
        lock.performClick()
        assertFalse(zoom.isEnabled)
        assertEquals(R.drawable.locked_twotone, shadowOf(lock.drawable).createdFromResId)
        // While locked, a move is refused, and the slider change below leaves both position and
        // scale as they were.
        assertFalse(drag(screen, MotionEvent.ACTION_MOVE, 90f, 90f))
        zoom.progress = 0
        assertEquals(30f, overlay.translationX)
        assertEquals(2.5f, overlay.scaleX)
        lock.performClick()
        assertTrue(zoom.isEnabled)
        assertEquals(R.drawable.unlocked_twotone, shadowOf(lock.drawable).createdFromResId)

        val panel = screen.findViewById<View>(R.id.seekbarLayout)
        val arrow = screen.findViewById<View>(R.id.arrowImageView)
        arrow.performClick()
        // The panel moves by animation, so the looper is run a second forward to let it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(panel.translationY > 0)
        assertEquals(270f, arrow.rotation)
        arrow.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, panel.translationY)
    }

    @Test
    fun arDrawingAsksForTheCameraThenPreviewsUnderTheOverlay() {
        // Camera.open() takes the first back-facing camera, so one must be registered for it to
        // return a camera.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val controller = tracing(CameraOverlayActivity::class.java)
        val screen = controller.get()
        overlayShown(screen)
        // The permission is requested in onCreate, before any surface exists.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        // The device calls back when the preview's surface comes and goes.
        val holder = shadowOf(screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The surface is present but the permission is not yet granted, so no camera is open.
        assertNull(ReflectionHelpers.getField<Camera>(screen, "camera"))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Granting alone starts nothing; the result callback is what makes startPreview run again.
        screen.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = ReflectionHelpers.getField<Camera>(screen, "camera")
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(holder, shadowOf(camera).previewDisplay)

        controller.pause().stop()
        // The fake holder sends no callbacks by itself. surfaceDestroyed is called by hand because
        // it, not destroy, releases the camera.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        controller.destroy()
        assertTrue(shadowOf(camera).isReleased)
    }
}
