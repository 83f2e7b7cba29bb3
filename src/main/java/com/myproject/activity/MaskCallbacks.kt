/*
 * Carries a photo through its cut-out. createMaskCallback saves the mask the backend answers and
 * asks the activity to load the photo. maskImageTarget puts the mask's alpha on that photo, saves
 * the result and opens the preview. removeMaskCallback only logs the outcome of the cleanup call,
 * and every failed step ends in failed, which hides the progress and shows a toast.
 */
package com.myproject.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.Toast
import com.belrovio.other.MyPreference
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.myapplication.common.CommonMethods.Companion.saveBitmap
import com.myproject.FileUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/** The temporary files of the cut-out live in the ".AutoEmoji" folder that deleteTempFolder clears. */
private fun tempFile(name: String) = File(FileUtil.getFolderName(".AutoEmoji"), name)

internal fun FirstActivity.failed() {
    hideProgress()
    Toast.makeText(this, "Something went wrong ! Try Again !", Toast.LENGTH_LONG).show()
}

/** Keeps the mask that createMask answers, then loads the compressed photo to cut it out. */
fun createMaskCallback(activity: FirstActivity) = object : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val body = response.body()
        // Retrofit leaves the body null for a non-2xx answer, so both cases end in failed.
        if (!response.isSuccessful || body == null) {
            activity.failed()
            return
        }
        // Overwrites any earlier mask, so maskImageTarget decodes the mask just answered.
        tempFile("mask.png").writeBytes(body.bytes())
        activity.getMaskImageGlide()
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        activity.failed()
    }
}

/**
 * Gives each pixel of the compressed photo the mask's alpha, saves the cut-out as a PNG, and
 * opens the preview with it.
 */
fun maskImageTarget(activity: FirstActivity) = object : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // From Android O on, Glide may hand a HARDWARE bitmap, whose pixels can't be read.
        val photo = resource.copy(Bitmap.Config.ARGB_8888, false)
        val width = photo.width
        val height = photo.height
        // Scaled to the photo's size without filtering, so each photo pixel takes the alpha of its
        // nearest mask pixel.
        val mask = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(tempFile("mask.png").path), width, height, false)
        val pixels = IntArray(width * height)
        val alphas = IntArray(width * height)
        photo.getPixels(pixels, 0, width, 0, 0, width, height)
        mask.getPixels(alphas, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            // Keeps the photo's RGB and takes only the mask's alpha: 0xFF336699 under a mask alpha
            // of 0x80 becomes 0x80336699.
            pixels[i] = pixels[i] and 0xFFFFFF or (Color.alpha(alphas[i]) shl 24)
        }
        // Gets a new name each time; the preview finds it again through KEY_IMAGE_MASK_PATH.
        val cutOut = tempFile("cutout_${System.currentTimeMillis()}.png")
        cutOut.saveBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888))
        MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH", cutOut.absolutePath)
        activity.removeMask()
        activity.hideProgress()
        activity.startActivity(Intent(activity, EmojiPreviewActivity::class.java))
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        activity.failed()
    }

    // There is nothing to release, since the bitmap is copied and used only inside
    // onResourceReady.
    override fun onLoadCleared(placeholder: Drawable?) {
    }
}

/** The backend forgets the uploaded image; nothing waits for it. */
fun removeMaskCallback() = object : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        Log.e("Arlo", "removeMask: " + response.code())
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e("Arlo", "removeMask failed", t)
    }
}
