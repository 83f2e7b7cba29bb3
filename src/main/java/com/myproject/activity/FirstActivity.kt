/*
 * Lets the user pick an image, crop it, compress it and upload it, then asks the server to build a
 * mask from the upload, while also listing promoted apps and checking for app updates. A tap on
 * the create view asks for camera and storage permissions. On Android 10 and up, a chooser with
 * request code 1245 returns an image that goes to the crop activity; on older versions, the crop
 * activity picks the image itself. The crop result reaches onActivityResult, which chains
 * compressImage, uploadImage and createMask, each started from the previous step's completion.
 * Shared preferences pass state between steps: the compressed file path and the server user id are
 * stored so getMaskImageGlide and removeMask can read them later.
 */
package com.myproject.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.belrovio.R
import com.belrovio.inhousead.AllAppsAdapter
import com.belrovio.network.ApiCall
import com.belrovio.network.WebService
import com.belrovio.network.pojo.AllAppsPojo
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.insta3dprofile.utils.pojo.UploadRes
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.myproject.CommonJava
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import eu.dkaratzas.android.inapp.update.Constants
import eu.dkaratzas.android.inapp.update.InAppUpdateManager
import eu.dkaratzas.android.inapp.update.InAppUpdateStatus
import id.zelory.compressor.Compressor
import java.io.File
import java.lang.reflect.Type
import kotlinx.android.synthetic.main.activity_intro.*
import kotlinx.coroutines.launch
import net.idik.lib.cipher.so.CipherClient
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirstActivity : ImmersiveAppCompatActivity(), InAppUpdateManager.InAppUpdateHandler {

    /**
     * Built once in initProgress; showProgress and hideProgress do nothing while it is null.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Assigned only on API 21 and up, so on older devices every safe call on it does nothing.
     */
    private var inAppUpdateManager: InAppUpdateManager? = null
    /**
     * The crop and chooser branches exclude each other, but the update check is a separate if and
     * is tested for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // Only a successful crop continues; a cancelled crop leaves the processing dialog
            // hidden.
            if (resultCode == RESULT_OK) {
                showProgress()
                compressImage(File(result.uri.path))
            }
        } else if (requestCode == 1245 && resultCode == Activity.RESULT_OK && data != null) {
            // The picked image's uri is passed to the crop activity with the same options as the
            // pre-Q path, so both routes end in the CROP_IMAGE_ACTIVITY_REQUEST_CODE branch.
            CropImage.activity(data.data)
                .setInitialCropWindowPaddingRatio(0f)
                .setActivityMenuIconColor(Color.BLACK)
                .setAllowFlipping(false)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }
        // 7890 is the request code given to the update manager builder, so a cancelled immediate
        // update runs the update check again.
        if (requestCode == 7890 && resultCode == Activity.RESULT_CANCELED) {
            inAppUpdateManager?.checkForAppUpdate()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun checkUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inAppUpdateManager = InAppUpdateManager.Builder(this, 7890)
                .resumeUpdates(true) // Resume the update, if the update was stalled
                .mode(Constants.UpdateMode.IMMEDIATE)
                .snackBarMessage("An update has just been downloaded.")
                .snackBarAction("RESTART")
                .handler(this)
            inAppUpdateManager?.checkForAppUpdate()

        }
    }

    override fun onInAppUpdateError(code: Int, error: Throwable?) {

    }

    /**
     * Acts only on a finished download: the indefinite snackbar stays until RESTART is tapped,
     * which calls completeUpdate on the manager.
     */
    override fun onInAppUpdateStatus(status: InAppUpdateStatus?) {
        if (status == null)
            return
        if (status.isDownloaded) {
            val snackbar = Snackbar.make(
                window.decorView.findViewById(android.R.id.content),
                "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction("RESTART") {
                inAppUpdateManager?.completeUpdate()
            }
            snackbar.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the synthetic view references below are read.
        setContentView(R.layout.activity_intro)
        loadBannerAd(adView)
        // The dialog must exist before a crop result calls showProgress, or the show is skipped.
        initProgress()
        imgcreate.setOnClickListener {
            requestMultiplePermissions()
        }
        getAllTrendingApps()
        checkUpdate()
    }

    private fun getAllTrendingApps() {
        // Refetches when the stored timestamp is more than 172800000 ms (two days) old, and the
        // default "0" makes the first run always fetch. For example, a stored 1000 and a current
        // time of 172801001 give a difference of 172800001, which is just over the limit.
        if (System.currentTimeMillis() - MyPreference.getAppPrefString("KEY_ALL_APPS_TIMESTAMP", "0").toLong() > 172800000) {
            showLottie()
            ApiCall.instance.getAllApps().observe(this, Observer {
                hideLottie()
                // On a null or empty result, the cache and timestamp stay unchanged and no adapter
                // is set, so the next call fetches again.
                if (!it.isNullOrEmpty()) {
                    val toJson = Gson().toJson(it)
                    MyPreference.writeSharedPreferences("KEY_ALL_APPS", toJson)
                    MyPreference.writeSharedPreferences("KEY_ALL_APPS_TIMESTAMP", "${System.currentTimeMillis()}")
                    setAdAdapter(it)
                }
            })
        } else {
            // The TypeToken keeps the generic List<AllAppsPojo> type so Gson builds AllAppsPojo
            // elements instead of plain maps.
            val type: Type = object : TypeToken<List<AllAppsPojo>>() {}.type
            val fromJson = Gson().fromJson<List<AllAppsPojo>>(MyPreference.getAppPrefString("KEY_ALL_APPS"), type)
            setAdAdapter(fromJson)
        }
    }

    /**
     * Drops each entry for which CommonJava.appInstalledOrNot returns true for its id, then shows
     * the rest in a two-column grid.
     */
    private fun setAdAdapter(it: List<AllAppsPojo>) {
        val allApps = ArrayList<AllAppsPojo>()
        it.forEach { item ->
            if (!(CommonJava.appInstalledOrNot(this, item.id))) {
                allApps.add(item)
            }
        }

        rvAllApps.layoutManager =
            GridLayoutManager(this, 2)
        rvAllApps.adapter = AllAppsAdapter(this, allApps)
    }

    /**
     * Toggles the list's progress bar, which is separate from the processing dialog.
     */
    private fun hideLottie() {
        progressBar.visibility = View.GONE
    }

    private fun showLottie() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Asks for all three permissions together and handles the whole outcome in one report.
     */
    private fun requestMultiplePermissions() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        // Both checks below run on every report, so a partial grant with a
                        // permanent denial goes only to the settings page.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                            galleryIntent.type = "image/*"

                            val pickImageIntent = Intent(
                                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )

                            pickImageIntent.type = "image/*"
                            val chooserIntent = Intent.createChooser(galleryIntent, "Select Image")
                            // EXTRA_INITIAL_INTENTS adds the MediaStore pick intent as an extra
                            // choice beside the GET_CONTENT handlers.
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(pickImageIntent))
                            // The result returns to onActivityResult under 1245 and is sent on to
                            // cropping there.
                            startActivityForResult(chooserIntent, 1245)
                        } else {
                            // Below Q, the crop library shows its own source picker, and its
                            // result arrives directly under the crop request code.
                            CropImage.activity()
                                .setInitialCropWindowPaddingRatio(0f)
                                .setActivityMenuIconColor(Color.BLACK)
                                .setAllowFlipping(false)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(this@FirstActivity)
                        }
                    }
                    // check for permanent denial of any permission
                    if (report.isAnyPermissionPermanentlyDenied) {
                        // send the user to the app's settings page
                        Toast.makeText(this@FirstActivity, "Please allow permission to continue app", Toast.LENGTH_SHORT).show()
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continues without a custom rationale, so the system prompt is shown again.
                    token.continuePermissionRequest()
                }
            })
            .withErrorListener { }
            .onSameThread()
            .check()
    }

    /**
     * Sizes are logged in whole kilobytes by integer division. The coroutine is tied to
     * lifecycleScope, so it is cancelled if the activity is destroyed mid-compression.
     */
    private fun compressImage(actualImageFile: File) {
        Log.e("Arlo", "Original Size = " + actualImageFile.length() / 1024 + "  " + actualImageFile.name)
        lifecycleScope.launch {
            val compressedImage = Compressor.compress(this@FirstActivity, actualImageFile)
            Log.e("Arlo", "Compressed Size = " + compressedImage.length() / 1024 + "   " + compressedImage.name)
            // The path is stored before the upload so getMaskImageGlide can later load the
            // compressed file.
            MyPreference.writeSharedPreferences("KEY_IMAGE_PATH", compressedImage.absolutePath)
            uploadImage(compressedImage)
        }
    }

    private fun uploadImage(compressedImage: File) {
        val requestFile = RequestBody.create(MediaType.parse("image/jpeg"), compressedImage)
        // The server receives the file under the multipart field name "userfile".
        val body = MultipartBody.Part.createFormData("userfile", compressedImage.name, requestFile)
        // The endpoint URL is built by appending the endpoint name to CipherClient.getMyPath().
        WebService.instance.service.uploadImage(CipherClient.getMyPath() + "upload", body).enqueue(object : Callback<UploadRes> {
            override fun onFailure(call: Call<UploadRes>, t: Throwable) {
                failed()
            }

            // There are three outcomes. success true stores userId and moves on to createMask with
            // the dialog still shown. success false hides the dialog and toasts the response as
            // JSON. A missing body, such as from a non-2xx status, goes to failed().
            override fun onResponse(call: Call<UploadRes>, response: Response<UploadRes>?) {
                val body = response?.body()
                if (body != null) {
                    if (body.success) {
                        MyPreference.writeSharedPreferences("KEY_IMAGE_ID", body.userId.toString())
                        createMask(body.userId.toString())
                    } else {
                        hideProgress()
                        Toast.makeText(this@FirstActivity, Gson().toJson(body), Toast.LENGTH_LONG).show()
                    }
                } else {
                    failed()
                }
            }
        })
    }

    /**
     * Sends three plain-text parts: the user id, a fixed model name and the flag string "true".
     */
    private fun createMask(userId: String) {
        val userIdform = RequestBody.create(MediaType.parse("text/plain"), userId)
        val modelform = RequestBody.create(MediaType.parse("text/plain"), "auto_crop_v1")
        val bgform = RequestBody.create(MediaType.parse("text/plain"), "true")
        WebService.instance.service.createMask(CipherClient.getMyPath() + "createMask", userIdform, modelform, bgform).enqueue(createMaskCallback(this))
    }

    /**
     * Loads the compressed file from the path stored in compressImage into maskImageTarget.
     */
    internal fun getMaskImageGlide() {
        Glide.with(this).asBitmap().load(MyPreference.getAppPrefString("KEY_IMAGE_PATH")).into(maskImageTarget(this))
    }

    /**
     * Relies on KEY_IMAGE_ID, which is written only after a successful upload.
     */
    internal fun removeMask() {
        val userIdform = RequestBody.create(MediaType.parse("text/plain"), MyPreference.getAppPrefString("KEY_IMAGE_ID"))
        WebService.instance.service.removeMask(CipherClient.getMyPath() + "removeMask", userIdform).enqueue(removeMaskCallback())
    }

    private fun initProgress() {
        val builder = AlertDialog.Builder(this)
        // The content root is passed only as the parent for layout parameters; attach is false, so
        // the view is not added to it.
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_image_processing, viewGroup, false)
        builder.setView(dialogView)

        alertDialog = builder.create()
    }

    /**
     * Dismisses only while the dialog is showing, so repeated calls have no effect.
     */
    fun hideProgress() {
        if (alertDialog != null) {
            if (alertDialog!!.isShowing) {
                alertDialog?.dismiss()
            }
        }
    }


    /**
     * Shows the dialog only if it was created and is not already showing.
     */
    fun showProgress(msg: String = "Please Wait..") {
        if (alertDialog != null) {

            if (alertDialog!!.isShowing.not()) {
                alertDialog?.show()
            }
        }
    }

}
