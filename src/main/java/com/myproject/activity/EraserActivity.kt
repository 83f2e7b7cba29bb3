/*
 * Runs an image-erasing screen. Glide decodes the image whose path is stored under the preference
 * key KEY_IMAGE_PATH, and the bitmap, sized against the screen, is handed to the HoverView.
 * Toolbar taps then drive HoverView modes (erase, unerase, magic erase and restore, move),
 * mirroring, undo and redo, and a save that returns the resulting path to the caller. mHoverView
 * stays null until the bitmap arrives, so the handlers guard every call on it. Two bottom panels,
 * eraser_layout and magicWand_layout, are shown or hidden per tool, and setSelectedItem keeps one
 * tool highlighted.
 */
package com.myproject.activity

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belrovio.R
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.google.android.gms.ads.AdView
import com.myproject.eraser.selffie.view.HoverView

/**
 * Covers the deprecated platform calls used below, such as windowManager.defaultDisplay.getMetrics
 * and onBackPressed.
 */
@Suppress("DEPRECATION")
class EraserActivity : ImmersiveAppCompatActivity(), View.OnClickListener {
    /**
     * Index of the current background choice, cycled 0, 1, 2 by colorButton. It starts at 0
     * without setBackGroundColor being called, so the first tap moves to 1 (white).
     */
    var currentColor = 0
    /**
     * Set only inside Glide's onResourceReady, so it is null while the image is still loading.
     */
    var mHoverView: HoverView? = null
    /**
     * Usable screen height divided by usable width, computed in onResourceReady.
     */
    var viewRatio = 0.0
    /**
     * Bitmap height divided by bitmap width, for comparison with viewRatio.
     */
    var bmRatio = 0.0
    var viewWidth = 0
    var viewHeight = 0
    var bmWidth = 0
    var bmHeight = 0
    var mDensity = 0.0
    var actionBarHeight = 0
    var bottombarHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eraser)
        var mAdView: AdView = findViewById(R.id.adView)
        loadBannerAd(mAdView)

        // Runtime permission checks exist only from API 23; below that the permission is granted
        // at install. The request is asynchronous, so the image load below starts without waiting
        // for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
            }
        }

        val imgclose = findViewById<ImageView>(R.id.imgclose)

        imgclose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                finish()
            }
        })

        findViewById<LinearLayout>(R.id.unerase_sub_button).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.eraseButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.magicButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.mirrorButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.positionButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.magic_restore_button).setOnClickListener(this)

        findViewById<ImageView>(R.id.nextButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.colorButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.undoButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.redoButton).setOnClickListener(this)
        val eraseSizeSeekBar = findViewById<SeekBar>(R.id.seekerasesize)
        // Every progress change, including one made in code, is passed straight to HoverView as
        // the erase offset.
        eraseSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mHoverView != null) {
                    mHoverView!!.setEraseOffset(progress)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        val magicSeekBar = findViewById<SeekBar>(R.id.magic_seekbar)
        magicSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The magic threshold is applied only when the thumb is released, so a drag triggers
            // one erase or restore pass instead of one per tick. In any mode other than the two
            // magic modes, the threshold is only stored.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mHoverView?.setMagicThreshold(seekBar.progress)
                if (mHoverView?.mode == HoverView.MAGIC_MODE) {
                    mHoverView!!.magicEraseBitmap()
                } else if (mHoverView?.mode == HoverView.MAGIC_MODE_RESTORE) {
                    mHoverView!!.magicRestoreBitmap()
                }
                // Redraws after the pass so the change shows at once.
                mHoverView?.invalidateView()
            }
        })


        // The path comes from saved preferences. Everything that depends on the bitmap happens in
        // the callback, after decoding finishes.
        Glide.with(this)
            .asBitmap()
            .load(MyPreference.getAppPrefString("KEY_IMAGE_PATH", ""))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {

                    val mDrawingView = findViewById<HoverView>(R.id.hoverView)
                    // Setting an empty listener makes the view clickable without adding any click
                    // action.
                    mDrawingView.setOnClickListener { }
                    mHoverView = mDrawingView
                    val value = TypedValue()
                    // If the theme does not define actionBarSize, actionBarHeight keeps its
                    // previous value, which is 0 on the first load.
                    if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(
                            value.data,
                            resources.displayMetrics
                        )
                    }
                    bottombarHeight = 0
                    val display = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics(display)
                    mDensity = display.density.toDouble()
                    // Subtracts a 6-density-unit margin from each dimension and the bar heights
                    // from the height. Example: on a 1080x1920 screen with density 3 and an action
                    // bar of 168 px, the ratio is (1920 - 18 - 168 - 0) / (1080 - 18) = 1734 /
                    // 1062, about 1.63.
                    viewRatio = (display.heightPixels.toDouble() - 6f * mDensity
                            - actionBarHeight.toDouble() - bottombarHeight.toDouble()
                            ) / (display.widthPixels - 6f * mDensity)
                    // Example: a 1000x1500 bitmap gives 1500.0 / 1000 = 1.5, which is less tall
                    // than the 1.63 view ratio.
                    bmRatio = bitmap.height.toDouble() / bitmap.width
                    viewWidth = display.widthPixels
                    viewHeight = display.heightPixels
                    bmWidth = bitmap.width
                    bmHeight = bitmap.height
                    if (mHoverView != null) {
                        // The height passed excludes the bars (1920 - 168 = 1752 in the example).
                        // The two scale arguments use integer division, so 1080 / 1000 gives 1,
                        // and a bitmap wider than the screen, such as 2000 px, gives 0.
                        mHoverView!!.init(
                            bitmap, viewWidth, viewHeight - actionBarHeight - bottombarHeight,
                            viewWidth / bmWidth, viewHeight / bmHeight,
                            bottombarHeight
                        )
                    }
                }

                // Nothing here undoes the setup; HoverView keeps the bitmap it was given.
                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })

    }

    /**
     * Setting progress in code does not call onStopTrackingTouch, so no magic pass runs. The
     * threshold is therefore reset on HoverView directly.
     */
    fun resetSeekBar() {
        val seekBar = findViewById<SeekBar>(R.id.magic_seekbar)
        seekBar.progress = 0
        if (mHoverView != null) {
            mHoverView!!.setMagicThreshold(0)
        }
    }

    // 0: patterned background, 1: white, 2: black
    fun setBackGroundColor(backgroundcolor: Int) {
        val colorButton: ImageView = findViewById(R.id.colorButton)

        // colorButton always shows the colour that the next tap will apply: a white swatch at 0, a
        // black swatch at 1, and a transparent one (back to the pattern) at 2. Any other value
        // changes nothing on screen but is still stored.
        when (backgroundcolor) {
            2 -> {
                findViewById<RelativeLayout>(R.id.mainLayout)
                    .setBackgroundColor(Color.BLACK)
                colorButton.setBackgroundResource(R.drawable.transparent_drawable)
            }
            0 -> {
                findViewById<RelativeLayout>(R.id.mainLayout)
                    .setBackgroundResource(R.drawable.bg)
                colorButton.setBackgroundResource(R.drawable.white_drawable)
            }
            1 -> {
                findViewById<RelativeLayout>(R.id.mainLayout)
                    .setBackgroundColor(Color.WHITE)
                colorButton.setBackgroundResource(R.drawable.black_drawable)
            }
        }
        currentColor = backgroundcolor
    }

    /**
     * Undo is disabled and dimmed to 0.3 alpha whenever HoverView has no undo step, and also while
     * mHoverView is still null.
     */
    fun updateUndoButton() {
        if (mHoverView?.checkUndoEnable() == true) {
            findViewById<ImageView>(R.id.undoButton).isEnabled = true
            findViewById<ImageView>(R.id.undoButton).alpha = 1.0f
        } else {
            findViewById<ImageView>(R.id.undoButton).isEnabled = false
            findViewById<ImageView>(R.id.undoButton).alpha = 0.3f
        }
    }

    /**
     * Same rule as updateUndoButton, but applied to the redo history.
     */
    fun updateRedoButton() {
        if (mHoverView?.checkRedoEnable() == true) {
            findViewById<ImageView>(R.id.redoButton).isEnabled = true
            findViewById<ImageView>(R.id.redoButton).alpha = 1.0f
        } else {
            findViewById<ImageView>(R.id.redoButton).isEnabled = false
            findViewById<ImageView>(R.id.redoButton).alpha = 0.3f
        }
    }


    /**
     * The buttons are refreshed from the history as it stands before this click's action. Only the
     * undo and redo branches refresh them again afterwards.
     */
    override fun onClick(v: View) {
        updateUndoButton()
        updateRedoButton()
        when (v.id) {
            R.id.colorButton -> {
                // Cycles the background: from 2, (2 + 1) % 3 = 0 brings back the patterned
                // background.
                setBackGroundColor((currentColor + 1) % 3)
            }
            R.id.eraseButton -> {
                // A second tap hides the panel only if it is open and the view is already in erase
                // mode. Any other case shows it. The mode is switched after this check, so the
                // check sees the previous mode.
                if (findViewById<View>(R.id.eraser_layout).visibility == View.VISIBLE && mHoverView != null && mHoverView!!.mode == HoverView.ERASE_MODE) {
                    findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.eraser_layout).visibility = View.VISIBLE
                }
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                setSelectedItem(R.id.imgerase, R.id.txterase)
                if (mHoverView != null) {
                    mHoverView!!.switchMode(HoverView.ERASE_MODE)
                }
            }
            R.id.unerase_sub_button -> {
                // Same toggle rule as the erase button, but keyed to UNERASE_MODE.
                if (findViewById<View>(R.id.eraser_layout).visibility == View.VISIBLE && mHoverView != null && mHoverView!!.mode == HoverView.UNERASE_MODE) {
                    findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.eraser_layout).visibility = View.VISIBLE
                }
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                setSelectedItem(R.id.imgunerase, R.id.txtunerase)
                if (mHoverView != null) {
                    mHoverView!!.switchMode(HoverView.UNERASE_MODE)
                }
            }
            // Changes mode and resets the threshold to 0. The highlighted tool and the panels stay
            // as they were.
            R.id.magic_restore_button -> {
                if (mHoverView != null) {
                    mHoverView!!.switchMode(HoverView.MAGIC_MODE_RESTORE)
                }
                resetSeekBar()
            }
            // Mirroring is a one-shot action, not a mode. It closes both panels.
            R.id.mirrorButton -> {
                setSelectedItem(R.id.imgflip, R.id.txtflip)
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                if (mHoverView != null) {
                    mHoverView!!.mirrorImage()
                }
            }
            R.id.magicButton -> {
                setSelectedItem(R.id.imgmagic, R.id.txtmagic)
                if (mHoverView != null) {
                    mHoverView!!.switchMode(HoverView.MAGIC_MODE)
                }
                // The mode is switched first. The magic panel then toggles on each tap, whatever
                // mode was active before.
                if (findViewById<View>(R.id.magicWand_layout).visibility == View.VISIBLE) {
                    findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.magicWand_layout).visibility = View.VISIBLE
                }
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                resetSeekBar()
            }
            R.id.positionButton -> {
                setSelectedItem(R.id.imgposition, R.id.txtposition)
                if (mHoverView != null) {
                    mHoverView!!.switchMode(HoverView.MOVING_MODE)
                }
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
            }
            // Both panels close before the step is undone. The undo button's state is then set
            // inline, with the same rule as updateUndoButton.
            R.id.undoButton -> {
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                if (mHoverView != null) {
                    mHoverView!!.undo()
                }
                if (mHoverView?.checkUndoEnable() == true) {
                    findViewById<ImageView>(R.id.undoButton).isEnabled = true
                    findViewById<ImageView>(R.id.undoButton).alpha = 1.0f
                } else {
                    findViewById<ImageView>(R.id.undoButton).isEnabled = false
                    findViewById<ImageView>(R.id.undoButton).alpha = 0.3f
                }
                updateRedoButton()
            }
            R.id.redoButton -> {
                findViewById<View>(R.id.eraser_layout).visibility = View.GONE
                findViewById<View>(R.id.magicWand_layout).visibility = View.GONE
                if (mHoverView != null) {
                    mHoverView!!.redo()
                }
                // Both buttons are re-read after redo, since one redo step can enable undo and use
                // up the last redo step.
                updateUndoButton()
                updateRedoButton()
            }
            R.id.nextButton -> {
                val intent = Intent()

                // The extra holds whatever save() returns, or null if the image never loaded.
                // RESULT_OK is set in both cases.
                intent.putExtra("imagePath", if (mHoverView != null) mHoverView!!.save() else null)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }
    /**
     * Back never leaves the screen directly; it asks for confirmation first.
     */
    override fun onBackPressed() {
       backdialog()
    }
    /**
     * Ok dismisses the dialog and finishes without returning a result. Cancel, placed on the
     * neutral button, only dismisses. The dialog can also be cancelled by the default back or
     * outside touch, which leaves the screen open.
     */
    fun backdialog(){
        var dialogClickListener : DialogInterface.OnClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which){

                    DialogInterface.BUTTON_POSITIVE ->{
                        dialog.dismiss()
                        finish() }

                    DialogInterface.BUTTON_NEUTRAL -> dialog.dismiss()
                }
            }

        val builder : AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage("Discard editing?")
            .setPositiveButton("Ok",dialogClickListener)
            .setTitle("").setNeutralButton("Cancel",dialogClickListener).show()
    }


    /**
     * Resets all five tool icons and labels to grey. The icons use ResourcesCompat with no theme
     * and the labels use ContextCompat, and both resolve the same colour resource.
     */
    internal fun clearSelectedItem() {
        findViewById<ImageView>(R.id.imgposition).setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.text_grey,
                null
            )
        )
        findViewById<ImageView>(R.id.imgmagic).setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.text_grey,
                null
            )
        )
        findViewById<ImageView>(R.id.imgerase).setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.text_grey,
                null
            )
        )
        findViewById<ImageView>(R.id.imgunerase).setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.text_grey,
                null
            )
        )
        findViewById<ImageView>(R.id.imgflip).setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.text_grey,
                null
            )
        )


        findViewById<TextView>(R.id.txtposition).setTextColor(
            ContextCompat.getColor(
                this, R.color.text_grey
            )
        )
        findViewById<TextView>(R.id.txtmagic).setTextColor(
            ContextCompat.getColor(
                this, R.color.text_grey
            )
        )
        findViewById<TextView>(R.id.txterase).setTextColor(
            ContextCompat.getColor(
                this, R.color.text_grey
            )
        )
        findViewById<TextView>(R.id.txtunerase).setTextColor(
            ContextCompat.getColor(
                this, R.color.text_grey
            )
        )
        findViewById<TextView>(R.id.txtflip).setTextColor(
            ContextCompat.getColor(
                this, R.color.text_grey
            )
        )

    }

    /**
     * Greys every tool first, so after any call exactly one icon and label pair is accented. The
     * two ids must refer to an ImageView and a TextView in this layout.
     */
    fun setSelectedItem(imgId: Int, textId: Int) {
        clearSelectedItem()
        findViewById<ImageView>(imgId).setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.colorAccent,
                null
            )
        )
        findViewById<TextView>(textId).setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.colorAccent,
                null
            )
        )

    }

}
