/*
 * Shows a photo cut-out over a chosen background and lets the user restyle and save the composite.
 * onCreate picks a random preset background and loads its large variant with Glide. It then
 * resizes the frame to the bitmap's proportions and layers the stored mask image on top. The emoji
 * list, blur bar and alpha bar all act on the same background ImageView, and currentBack is the
 * shared state: every background change writes it and the blur bar reloads from it. Results from
 * the eraser, the picker and the cropper return through onActivityResult, and one progress dialog,
 * created first in onCreate, covers the loads.
 */
package com.myproject.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belrovio.R
import com.belrovio.ads.MyBigAd
import com.belrovio.other.CustomFrameLayout
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.google.android.gms.ads.AdView
import com.myproject.BlurBuilder
import com.myproject.CommonJava
import com.myproject.EmojiAdapter
import com.myproject.FileUtil
import com.myproject.imagescale.CollageView
import com.myproject.imagescale.MultiTouchListener
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.util.Collections

class EmojiPreviewActivity : ImmersiveAppCompatActivity() {
    /**
     * Blur radius for the blur seek bar, set to progress + 1 on each change and read only when the
     * reloaded bitmap arrives, so a late load uses the latest value.
     */
    var currentBlurValue: Float = 5f
    /**
     * Request code for the eraser screen; it must differ from 1245 and from the crop library's
     * code so the branches in onActivityResult stay apart.
     */
    val ERASE_IMAGE: Int = 2644
    /**
     * Full-size URL, or cropped file path, of the current background, used again by the blur seek
     * bar.
     */
    var currentBack: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoji_preview)
        MyBigAd.show(this, null)
        // Must run before any showProgress call, because showProgress and hideProgress do nothing
        // while progressDoalog is null.
        initProgress()

        findViewById<CollageView>(R.id.ivFrontPhoto)
                .setOnTouchListenerCustom(MultiTouchListener())

        val backgroundList = CommonJava.getBackground(this, "landscape")
        // Shuffling and then taking index 1 gives a random preset on each start; the list needs at
        // least two entries or the index throws. The adapter below gets this same shuffled list.
        Collections.shuffle(backgroundList)
        // Load the large-size variant of the background image
        currentBack = backgroundList[1].replace("s160", "s1080")
        showProgress()
        Glide.with(this@EmojiPreviewActivity).asBitmap()
                .load(currentBack)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {
                        hideProgress()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        hideProgress()
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val set = ConstraintSet()
                        val mainConstrain = findViewById<ConstraintLayout>(R.id.mainConstrain)
                        set.clone(mainConstrain)
                        val framLay = findViewById<CustomFrameLayout>(R.id.mainFrame)
                        // The ratio string is 1:(height/width), so a 1080x720 bitmap gives
                        // "1:0.6666667" and the frame takes the bitmap's proportions.
                        set.setDimensionRatio(framLay.id, "1:${(resource.height.toFloat() / (resource.width.toFloat()))}")
                        set.applyTo(mainConstrain)
                        findViewById<ImageView>(R.id.ivEmoji).setImageBitmap(resource)

                        // The stored mask is loaded only once the background bitmap has arrived;
                        // if the background load fails, this load is skipped and the front photo
                        // is filled only when the eraser returns a path.
                        Glide.with(this@EmojiPreviewActivity)
                                .load(MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH")).into(findViewById<CollageView>(R.id.ivFrontPhoto))
                        hideProgress()
                    }
                })


        findViewById<LinearLayout>(R.id.ivEdit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Intent(this@EmojiPreviewActivity, EraserActivity::class.java).also {
                    // On success the eraser replies under ERASE_IMAGE with an "imagePath" extra,
                    // which onActivityResult stores and loads.
                    startActivityForResult(it, ERASE_IMAGE)
                }
            }
        })

        val mAdView = findViewById<AdView>(R.id.adView)
        loadBannerAd(mAdView)

        /*seekbarBlur*/

        findViewById<SeekBar>(R.id.seekbarBlur).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 0 gives radius 1 and progress 23 gives 24; progress 24 or more gives 25
                // or more, which fails the check below, so no reload happens and the last blur
                // stays.
                currentBlurValue = (progress + 1).toFloat()
                if (currentBlurValue > 0 && currentBlurValue < 25) {
                    // The full-size currentBack is reloaded and blurred afresh instead of the
                    // shown bitmap, so blurs don't stack: each change starts from the unblurred
                    // source.
                    Glide.with(this@EmojiPreviewActivity).asBitmap()
                        .load(currentBack)
                        .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            findViewById<ImageView>(R.id.ivEmoji)
                                .setImageBitmap(BlurBuilder.blur(this@EmojiPreviewActivity, resource, currentBlurValue))
                        }
                        override fun onLoadCleared(placeholder: Drawable?) { }
                    })
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        /*seekbarAlpha*/

        findViewById<SeekBar>(R.id.seekbarAlpha).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress maps linearly to alpha, so 50 gives 0.5 and 100 gives fully opaque.
                findViewById<ImageView>(R.id.ivEmoji).alpha = progress.toFloat()/100
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        findViewById<LinearLayout>(R.id.llBlur).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each of the three panel buttons toggles its own panel and, when opening it,
                // hides the other two.
                if (findViewById<LinearLayout>(R.id.llBlurSeekBar).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.llBlurSeekBar).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.llBlurSeekBar).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rvEmoji).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llAlphaSeekBar).visibility = View.GONE
                }
            }
        })


        /*rvEmoji*/
        findViewById<RecyclerView>(R.id.rvEmoji).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val emojiAdapter = EmojiAdapter(this, backgroundList)
        findViewById<RecyclerView>(R.id.rvEmoji).adapter = emojiAdapter
        emojiAdapter.myClick = object : EmojiAdapter.MyClick {
            override fun onClick(resource: String) {
                // "0" is the entry for picking an own image
                if (resource == "0") {
                    // On Q and later, the picker result returns under 1245 and onActivityResult
                    // passes its uri to the cropper. On older versions the cropper starts with no
                    // source uri, and its result arrives under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        //This is the intent used for getting content of an image type
                        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
                        getIntent.type = "image/*"
                        //This is the intent used for picking from the gallery
                        val pickIntent = Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        )
                        pickIntent.type = "image/*"

                        //This will prompt the user a list of apps to get the image from
                        val chooserIntent = Intent.createChooser(getIntent, "Select Image")

                        //This will add the pick intent to the list of apps shown to the user
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))

                        //Starting the intent using the request_code
                        startActivityForResult(chooserIntent, 1245)
                    } else {
                        CropImage.activity()
                            .setInitialCropWindowPaddingRatio(0f)
                            .setActivityMenuIconColor(Color.BLACK)
                            .setAllowFlipping(false)
                            .setGuidelines(CropImageView.Guidelines.ON).start(this@EmojiPreviewActivity)
                    }

                } else {

                    // Every "s160" in the thumbnail string becomes "s1080", so ".../s160/a.jpg"
                    // loads ".../s1080/a.jpg"; a string without the token loads unchanged.
                    currentBack = resource.replace("s160", "s1080")
                    // The new message appears only if the dialog is not already showing; otherwise
                    // the old text stays.
                    showProgress("Downloading HD Background..")
                    Glide.with(this@EmojiPreviewActivity).asBitmap()
                            .load(currentBack)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onLoadCleared(placeholder: Drawable?) {
                                    hideProgress()
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    hideProgress()
                                }

                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    val set = ConstraintSet()
                                    val mainConstrain = findViewById<ConstraintLayout>(R.id.mainConstrain)
                                    set.clone(mainConstrain)
                                    val framLay = findViewById<CustomFrameLayout>(R.id.mainFrame)
                                    // Recomputed for each preset so the frame follows that image's
                                    // proportions.
                                    set.setDimensionRatio(framLay.id, "1:${(resource.height.toFloat() / (resource.width.toFloat()))}")
                                    set.applyTo(mainConstrain)

                                    // The new background is shown unblurred even if the blur bar
                                    // is set; blur is applied again only on the next bar change.
                                    findViewById<ImageView>(R.id.ivEmoji).setImageBitmap(resource)
                                    hideProgress()

                                }
                            })
                }




            }
        }


        findViewById<LinearLayout>(R.id.llSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The whole mainFrame, background and front photo together, is rendered to one
                // bitmap and written to a new file.
                val newFile = FileUtil.getNewFile(this@EmojiPreviewActivity, resources.getString(R.string.app_name))
                FileUtil.saveImageToGallery(newFile, findViewById<CustomFrameLayout>(R.id.mainFrame).createBitmap(), false)


                //To update gallery with new file.
                FileUtil.notifySystemGallery(this@EmojiPreviewActivity, newFile)
                // The saved path is stored under KEY_SAVED_IMAGE before the share screen starts.
                MyPreference.writeSharedPreferences("KEY_SAVED_IMAGE", newFile.absolutePath)
                startActivity(Intent(this@EmojiPreviewActivity, ShareActivity::class.java))

            }
        })

        findViewById<LinearLayout>(R.id.llEmoji).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (findViewById<RecyclerView>(R.id.rvEmoji).visibility == View.VISIBLE) {
                    findViewById<RecyclerView>(R.id.rvEmoji).visibility = View.GONE
                } else {
                    findViewById<RecyclerView>(R.id.rvEmoji).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llBlurSeekBar).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llAlphaSeekBar).visibility = View.GONE
                }
            }
        })

        findViewById<LinearLayout>(R.id.llAlpha).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (findViewById<LinearLayout>(R.id.llAlphaSeekBar).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.llAlphaSeekBar).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.llAlphaSeekBar).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llBlurSeekBar).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rvEmoji).visibility = View.GONE
                }
            }
        })


    }


    private var progressDoalog: ProgressDialog? = null
    /**
     * Handles three flows: the picker result (1245) is passed on to the cropper, the crop result
     * becomes the background, and the eraser result becomes the new mask.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                showProgress()
                // Stored so that the blur bar later reloads this cropped local file instead of the
                // previous preset.
                currentBack = result.uri.path.toString()
                // Unlike picking a preset, this path leaves the frame's dimension ratio as it was.
                Glide.with(this@EmojiPreviewActivity).load(result.uri.path).into(findViewById<ImageView>(R.id.ivEmoji))
            }
        } else if (requestCode == 1245 && resultCode == Activity.RESULT_OK) {
            data?.also {
                // The cropper's result comes back into this method under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(it.data)
                    .setInitialCropWindowPaddingRatio(0f)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setAllowFlipping(false)
                    .setGuidelines(CropImageView.Guidelines.ON).start(this@EmojiPreviewActivity)
            }
        }

        // Checked independently of the branches above; the crop and picker results pass through
        // here too but do not match ERASE_IMAGE.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == ERASE_IMAGE && data.getStringExtra("imagePath") != null) {
                // The null check above means toString here gets the real path.
                val path = data.getStringExtra("imagePath").toString()
                MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH", path)
                // The path is read back from preferences just after being written, the same key
                // that onCreate loads at startup.
                Glide.with(this@EmojiPreviewActivity).load(MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH")).into(findViewById<CollageView>(R.id.ivFrontPhoto))
            }
        }

        // Runs for every result, including cancelled ones, so a dialog left open by an earlier
        // load is dismissed here.
        hideProgress()

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The dialog is not cancelable, by back or by an outside touch, so it stays until hideProgress
     * dismisses it.
     */
    private fun initProgress() {
        progressDoalog = ProgressDialog(this)
        progressDoalog!!.setMessage("Please Wait..")
        progressDoalog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDoalog!!.setCancelable(false)
        progressDoalog!!.setCanceledOnTouchOutside(false)
    }

    fun hideProgress() {
        // Does nothing when the dialog is absent or already hidden, so repeated calls from the
        // load callbacks are harmless.
        if (progressDoalog != null && progressDoalog!!.isShowing) progressDoalog!!.dismiss()
    }

    fun showProgress(msg: String = "Please Wait..") {
        // Skips when the dialog is already showing, so overlapping loads share one dialog and the
        // first message stays.
        if (progressDoalog != null && !progressDoalog!!.isShowing) {
            progressDoalog!!.setMessage(msg)
            progressDoalog!!.show()
        }
    }
}
