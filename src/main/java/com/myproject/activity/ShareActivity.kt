/*
 * Reads the saved picture's path from MyPreference once, in onCreate; the preview and the share
 * intent both use that same File.
 */
package com.myproject.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.belrovio.R
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.bumptech.glide.Glide
import java.io.File

/** Shows the picture saved last (KEY_SAVED_IMAGE) and shares it. */
class ShareActivity : ImmersiveAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        val saved = File(MyPreference.getAppPrefString("KEY_SAVED_IMAGE"))
        // Glide decodes the file off the main thread and then sets it into the image view.
        Glide.with(this).load(saved).into(findViewById<ImageView>(R.id.ivSaved))
        findViewById<View>(R.id.tvShare).setOnClickListener {
            // A file Uri: MyApplication's VmPolicy lets it leave the app.
            val share = Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saved))
            // The chooser asks for a target on every share instead of going to a default app.
            startActivity(Intent.createChooser(share, "Share Image"))
        }
    }
}
