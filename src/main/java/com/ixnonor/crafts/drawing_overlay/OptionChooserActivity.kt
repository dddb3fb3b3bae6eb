/*
 * Takes an image either from the gallery picker or from a link in the launching intent and shows
 * it. For a gallery image, it also lets the user cut out the subject with ML Kit subject
 * segmentation and turn the image into a sketch. It then hands the result to a tracing screen.
 * Every step shares the one mutable finalBitmap: loading sets it, each edit replaces it with its
 * own output, and the two launch buttons write whatever it holds to a cache PNG. They pass that
 * PNG's content URI to CameraOverlayActivity or ScreenTracingActivity.
 */
package com.ixnonor.crafts.drawing_overlay

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class OptionChooserActivity : AppCompatActivity() {

    private lateinit var mainButtonsLayout: LinearLayout
    private lateinit var removeBgButton: LinearLayout
    private lateinit var sketchConvertButton: LinearLayout
    private lateinit var arDrawingButton: LinearLayout
    private lateinit var canvasDrawingButton: LinearLayout
    private lateinit var sample_image: ImageView
    private lateinit var previewImageView:ImageView
    private lateinit var sharedPreferences: SharedPreferences
    //Bitmap final store here
    private lateinit var finalBitmap: Bitmap
    /**
     * These two flags let each edit run at most once; after one is set, further taps on that
     * button do nothing, and nothing here clears them.
     */
    private var backgroundRemoved = false
    private var sketchConverted = false
    /**
     * Set only on the link path, from the intent extra named imageLink.
     */
    private var imageLink:String=""
    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires; the callback gets a null uri when the user backs out of
     * the picker.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> loadSelectedImage(uri) }

    /**
     * Calls applyFilter three times on the same ImageFilterRunner, setting a new ImageFilter with
     * setFilter before each call, so each step works on the output of the step before it.
     */
    fun convertToSketch(context: Context, image: Bitmap): Bitmap {
        // Run the image through three filters in turn
        val filterRunner = ImageFilterRunner.create(context)

        filterRunner.setFilter(ImageFilter.resize())
        val resizedImage = filterRunner.applyFilter(image)

        filterRunner.setFilter(ImageFilter.smooth())
        val smoothedImage = filterRunner.applyFilter(resizedImage)

        filterRunner.setFilter(ImageFilter.sketch())
        return filterRunner.applyFilter(smoothedImage)
    }

    /**
     * Decodes the picked image at full size and shows it, and only then attaches the
     * remove-background and sketch listeners, so on the link path those two buttons never get
     * listeners.
     */
    private fun loadSelectedImage(uri: Uri?) {
        uri?.let {
            try {
                finalBitmap = MediaStore.Images.Media.getBitmap(contentResolver, it)
                Glide.with(this).load(finalBitmap).fitCenter().into(sample_image)

                // The two edits chain through finalBitmap: if the sketch runs first, background
                // removal then segments the sketch, and the other way round the sketch is made
                // from the cut-out subject.
                removeBgButton.setOnClickListener {
                    if (!backgroundRemoved) {
                        // A null result leaves finalBitmap and backgroundRemoved unchanged, so the
                        // user can tap again once the model is ready.
                        removeBackgroundAsync(finalBitmap) { result->
                            if (result != null) {
                                // Set the processed bitmap to the sample_image view
                                Glide.with(this).load(result).fitCenter().into(sample_image)

                                backgroundRemoved = true  // Mark background as removed
                                 finalBitmap = result  // Store the final result
                            } else {
                                // Handle the case where bitmap is null, e.g., show an error message
                                Toast.makeText(this, "Model is downloading, please try again in a few seconds.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                sketchConvertButton.setOnClickListener {
                    if (!sketchConverted) {

                        // convertToSketch is called directly in the click handler, so the whole
                        // filter chain runs on the main thread before the preview updates.
                        val sketch = convertToSketch(this,finalBitmap)
                        Glide.with(this).load(sketch).fitCenter().into(sample_image)
                        finalBitmap=sketch
                        sketchConverted=true


                    }
                }

            } catch (e: IOException) {
                // If this throws, the listeners above are never attached, and finalBitmap stays
                // unset if this was the first load, so the launch buttons also stay inert.
                e.printStackTrace()
                Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show()
            }
        } ?: run {
            Toast.makeText(this, "No image selected", Toast.LENGTH_SHORT).show()
            // With no image there is nothing to edit, so the screen closes.
            onBackPressed()
        }
    }

    /**
     * Returns at once; onResult is called later from exactly one of the two task listeners, with
     * the foreground bitmap or with null on failure or when no foreground was produced. A new
     * segmenter client is made per call and closed in whichever listener fires.
     */
    fun removeBackgroundAsync(bitmap: Bitmap, onResult: (Bitmap?) -> Unit) {
        Log.d("modelCheck","model download started")

        var dialog: ProgressDialog? = null

        // The flag only picks the dialog text; it is written after the first successful run and
        // never cleared, so only calls before that show the download message.
        val modelDownloaded = sharedPreferences.getBoolean("modelDownloaded", false)

        if (!modelDownloaded) {
            // Show "Downloading model..." dialog for the first time
            dialog = ProgressDialog(this).apply {
                setMessage("Downloading model...")
                setCancelable(false)  // Prevent dialog from being dismissed by the user
                show()
            }
        } else {
            // Show "Removing background..." dialog for subsequent runs
            dialog = ProgressDialog(this).apply {
                setMessage("Removing Background...")
                setCancelable(false)  // Prevent dialog from being dismissed by the user
                show()
            }
        }

        // Rotation 0 tells ML Kit to use the bitmap as it is, with no rotation applied.
        val image = InputImage.fromBitmap(bitmap, 0)

        // Only the foreground bitmap output is enabled, which is the one field the success
        // listener reads.
        val options = SubjectSegmenterOptions.Builder()
            .enableForegroundBitmap()
            .build()
        val segmenter = SubjectSegmentation.getClient(options)

        segmenter.process(image)
            .addOnSuccessListener { segmentationResult ->
                val bitmap = segmentationResult.foregroundBitmap
                // Set even when no foreground was found, since reaching the success listener means
                // the model was available.
                sharedPreferences.edit().putBoolean("modelDownloaded", true).apply()
                segmenter.close()

                // Dismissed before onResult so the dialog is gone by the time the caller updates
                // the preview or shows its toast.
                dialog?.dismiss()

                if (bitmap != null) {
                    Log.d("modelCheck","model download on success listener bitmap not null")
                    onResult(bitmap)
                }else{
                    Log.d("modelCheck","model download on success listener bitmap null")
                    onResult(null)
                }
            }.addOnFailureListener { e ->
                Log.d("modelCheck","model download on failure listener")

                segmenter.close()
                dialog?.dismiss()
                e.printStackTrace()
                onResult(null)
            }
    }

    /**
     * Always writes to the same cache file name, so each launch overwrites the previous image. PNG
     * keeps any transparency from background removal and ignores the quality argument.
     */
    fun saveBitmapToCache(context: Context, bitmap: Bitmap): Uri {
        val cachePath = File(context.cacheDir, "temp_bitmap.png")
        FileOutputStream(cachePath).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        // getUriForFile throws unless this authority matches a FileProvider registered for the app
        // whose paths cover the cache directory.
        return FileProvider.getUriForFile(context, "${context.packageName}.my.package.name.provider", cachePath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_option_chooser)

        // Same package-named preferences file that SparklesFragment reads, holding the
        // modelDownloaded flag.
        sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)

        mainButtonsLayout = findViewById(R.id.mainButtonsLayout)
        removeBgButton = findViewById(R.id.removeBgButton)
        sketchConvertButton = findViewById(R.id.sketchConvertButton)
        arDrawingButton = findViewById(R.id.arDrawingButton)
        canvasDrawingButton = findViewById(R.id.canvasDrawingButton)
        sample_image = findViewById(R.id.sampleImg)
        previewImageView=findViewById(R.id.previewImg)

        val fromGallery = intent.getBooleanExtra("fromGallery", false)
        if (fromGallery) {
            imagePicker.launch("image/*")
        }else{
            imageLink=intent.getStringExtra("imageLink").toString()
            // Hides the edit buttons on the link path, where loadSelectedImage never runs and
            // their listeners would stay unset.
            mainButtonsLayout.setVisibility(View.GONE)

            if (imageLink.isNotEmpty()){
                // Decodes to fit within 1024x1024 while keeping the aspect ratio, e.g. a 4000x3000
                // image arrives as 1024x768.
                Glide.with(this)
                    .asBitmap()
                    .load(imageLink)
                    .override(1024, 1024)
                    .fitCenter()
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // Store the bitmap
                            finalBitmap=resource

                            // Load the bitmap into the ImageView
                            sample_image.setImageBitmap(resource)
                        }
                        // On failure finalBitmap stays unset, so the launch buttons below return
                        // without doing anything.
                        override fun onLoadFailed(placeholder: Drawable?) {
                            super.onLoadFailed(placeholder)
                            Log.d("imageFailed", "image failed to load in glide")
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })

            }
        }
        arDrawingButton.setOnClickListener {
            // Until an image has loaded, finalBitmap is unset and the tap does nothing.
            if (!::finalBitmap.isInitialized) return@setOnClickListener
            val bitmapUri = saveBitmapToCache(this, finalBitmap)
            val intent = Intent(this, CameraOverlayActivity::class.java).apply {
                putExtra("bitmap_uri", bitmapUri.toString())
                // Grants the started activity read access to the content URI, which it needs to
                // open the stream it decodes.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        }

        // Same hand-off as the AR button, aimed at the on-screen tracing view instead of the
        // camera one.
        canvasDrawingButton.setOnClickListener {
            if (!::finalBitmap.isInitialized) return@setOnClickListener
            val bitmapUri = saveBitmapToCache(this, finalBitmap)
            val intent = Intent(this, ScreenTracingActivity::class.java).apply {
                putExtra("bitmap_uri", bitmapUri.toString())
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        }
    }
}
