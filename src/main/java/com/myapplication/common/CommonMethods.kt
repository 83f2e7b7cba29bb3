/*
 * Static helpers for a connectivity check, US-style thousands formatting, recursive deletion of an
 * .AutoEmoji folder chosen by storage availability, and writing a Bitmap to a file as PNG.
 */
package com.myapplication.common

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import com.myproject.FileUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Locale

@Suppress("DEPRECATION")
class CommonMethods {
    companion object{

        fun isNetworkAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val nwInfo = cm.activeNetworkInfo
            return nwInfo != null
        }

        //Thousand Separator Method
        fun getFormatedAmount(amount: Long): String {
            // US locale groups with commas: 1234567 becomes 1,234,567 and -1234 becomes -1,234.
            val nf = NumberFormat.getNumberInstance(Locale.US)
            return nf.format(amount)
        }

        //Delete the temp folder holding the emojis
        fun deleteTempFolder(context: Context) {
            try {
                val folderPath: String
                if (FileUtil.isSDAvailable()) {
                    folderPath = FileUtil.getFolderName(".AutoEmoji") + File.separator
                } else {
                    folderPath = File(context.filesDir, ".AutoEmoji").path + File.separator
                }
                deleteRecursive(File(folderPath))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun deleteRecursive(fileOrDirectory: File) {
            try {
                // Children go first because File.delete fails on a non-empty directory; if
                // listFiles returns null the !! throws, the exception is caught and printed, and
                // that directory stays while its parent's loop carries on.
                if (fileOrDirectory.isDirectory) {
                    for (child in fileOrDirectory.listFiles()!!) {
                        deleteRecursive(child)
                    }
                }
                fileOrDirectory.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun File.saveBitmap(bitmap: Bitmap) {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument is ignored; the encoded bytes are then
            // copied into this file, replacing its contents, and use closes both streams even on
            // error.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            val bitmapdata = stream.toByteArray()
            ByteArrayInputStream(bitmapdata).use { inputStream ->
                FileOutputStream(this).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }

    }
}
