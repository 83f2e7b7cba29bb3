/*
 * Places files on external storage: a named folder at the storage root for temporary work, and
 * unique PNG files in a public pictures folder. It also writes a bitmap to a file and announces
 * the file to the media scanner.
 */
package com.myproject

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

@Suppress("DEPRECATION")
object FileUtil {

    fun isSDAvailable(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /** The path of the folder of that name on external storage, made if missing. */
    fun getFolderName(name: String): String {
        val folder = File(Environment.getExternalStorageDirectory(), name)
        // Makes any missing parent folders and does nothing when the folder already exists.
        folder.mkdirs()
        return folder.absolutePath
    }

    /** A new, uniquely named image file in the pictures folder of that name. */
    fun getNewFile(context: Context, folderName: String): File {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName)
        folder.mkdirs()
        var file = File(folder, "IMG_${System.currentTimeMillis()}.png")
        var n = 1
        // When two files are made in the same millisecond, the second becomes IMG_<time>_1.png,
        // then _2, and so on.
        while (file.exists()) {
            file = File(folder, "IMG_${System.currentTimeMillis()}_${n++}.png")
        }
        return file
    }

    /** Writes the bitmap to the file as a PNG; recycle frees the bitmap afterwards. */
    fun saveImageToGallery(file: File, bitmap: Bitmap, recycle: Boolean) {
        // use closes the stream even when compress throws; PNG is lossless, so the quality of 100
        // is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (recycle) {
            bitmap.recycle()
        }
    }

    /** Asks the media scanner to add the file to the gallery. */
    fun notifySystemGallery(context: Context, file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
    }
}
