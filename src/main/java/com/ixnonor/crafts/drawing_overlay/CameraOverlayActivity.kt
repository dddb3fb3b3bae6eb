/*
 * Shows the live back-camera preview under the tracing overlay and controls inherited from
 * ScreenTracingActivity. onCreate inserts a SurfaceView and asks for the camera permission if it
 * is missing. The preview needs both the surface, which arrives in surfaceCreated, and the
 * permission. So startPreview runs from both the surface callback and the permission result, and
 * whichever comes last opens the camera. surfaceDestroyed drops the holder and releases the
 * camera, so a later surface opens a fresh one.
 */
package com.ixnonor.crafts.drawing_overlay

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup

/**
 * Tracing on paper: the overlay and controls of ScreenTracingActivity over the camera's live preview.
 */
class CameraOverlayActivity : ScreenTracingActivity(), SurfaceHolder.Callback {

    /**
     * Non-null only while a camera is open; startPreview checks it so that a second callback does
     * not open the camera again.
     */
    private var camera: Camera? = null
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; startPreview returns early while it
     * is null.
     */
    private var previewHolder: SurfaceHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        // Index 0 puts the preview behind the overlay and its controls.
        findViewById<ViewGroup>(android.R.id.content).addView(preview, 0)
        preview.holder.addCallback(this)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
        }
    }

    /** Starts the preview once both the surface and the permission are there. */
    private fun startPreview() {
        val holder = previewHolder ?: return
        if (camera == null && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Camera.open() opens the first back-facing camera and returns null if there is none,
            // in which case camera stays null.
            camera = Camera.open()?.apply {
                setPreviewDisplay(holder)
                startPreview()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whatever the result is; startPreview checks the permission again itself, so a
        // denial leaves the camera closed.
        startPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        previewHolder = holder
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        previewHolder = null
        // Releasing here frees the camera for other apps while there is no surface to draw on.
        camera?.release()
        camera = null
    }
}
