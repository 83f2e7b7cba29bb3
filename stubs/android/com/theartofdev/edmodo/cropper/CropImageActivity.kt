// Replacement for the Android-Image-Cropper library's crop screen: it crops the source image to
// the initial crop window (the image less the padding ratio on each side) and returns the cropped
// image as a file Uri. Started without a source, it first asks for an image.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)
        if (source != null) {
            // This crops and finishes at once with no screen, whereas the library shows the image
            // and waits for the user to adjust and confirm the crop.
            crop(source)
        } else {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data
        if (resultCode == RESULT_OK && picked != null) crop(picked) else finish()
    }

    private fun crop(source: Uri) {
        val image = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }
        val padding = intent.getFloatExtra(CropImage.EXTRA_PADDING, 0f)
        val left = (image.width * padding).toInt()
        val top = (image.height * padding).toInt()
        val cropped = Bitmap.createBitmap(image, left, top, image.width - 2 * left, image.height - 2 * top)
        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)))
        finish()
    }

    private companion object {
        const val PICK_IMAGE = 1
    }
}
