package com.pridalia.dps.mobile.sdk

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.activity.result.contract.ActivityResultContracts
import androidx.print.PrintHelper
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class JsShareBridge(private val fragment: BridgeFragment): ShareBridge {

    private val resolver = fragment.requireContext().contentResolver
    private var photoUri: Uri? = null
    private val launcher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        try {
            resolver.delete(photoUri!!, null, null)
        }
        catch (e: Exception){
            // if anything goes wrong this is not an issue
        }
    }

    /*
     This function saves a photo to the gallery
     with the media store
    */
    fun savePhotoToGallery(bitmap: Bitmap): Uri? {
        var stream: OutputStream? = null
        var values: ContentValues?=null
        try {
            // create a name
            val name = "${StringDecoder.decode(6,"")}${System.currentTimeMillis()}${StringDecoder.decode(-59,"")}"

            // describe the photo
            values = ContentValues().apply {
                put(StringDecoder.decode(50,""),name)
                put(StringDecoder.decode(63,""), StringDecoder.decode(6,""))
                put(StringDecoder.decode(4,""), Environment.DIRECTORY_PICTURES)
                put(StringDecoder.decode(40,""), 1)
            }

            photoUri = resolver.insert(
                // put this photo in external content
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )

            // get reference to the photo
            // and set the writable stream
            stream = photoUri?.let { resolver.openOutputStream(it) }
            // write to stream
            stream?.use { itStream ->
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    itStream
                )
            }

            stream?.flush()
            stream?.close()

            values.clear()
            values.put(StringDecoder.decode(196,""), 0)
            photoUri?.let {
                resolver.update(it, values, null, null)
            }

        }
        catch(e: Exception){
            // drop the half-written entry
            photoUri?.let { resolver.delete(it, null, null) }
            return null
        }
        return photoUri
    }


    /*
       Print the image, called via WebKit
     */
    @JavascriptInterface
    override fun printPhoto(
        base64Image: String,
        text: String?,
        url: String?
    ) {
        printImage(base64Image)
    }

    /*
      This function sends a photo to the Android share
      sheet.

      It creates a temporary file and then sends it to
      the OS.

      It is called via WebKit
    */

    @JavascriptInterface
    override fun sharePhoto(
        base64Image: String,
        text: String?,
        url: String?
    ) {
        shareImage(base64Image, text, url)
    }

    /*
        This function shares only a string (text) and
        url
     */

    @JavascriptInterface
    override fun shareText(text: String, url: String?) {
        shareImage(text = text, url = url)
    }

    /*
        This is a function that shares a base 64 image,
        a string and a url, all at once
    */
    fun shareImage(base64Image: String = "",
                   text: String?,
                   url: String?){

        var outputStream: FileOutputStream
        try {
            // Allow file messing :)
            val builder = StrictMode.VmPolicy.Builder().build()
            StrictMode.setVmPolicy(builder)

            // Create a shareIntent
            // get the bitmap and save it

            val shareIntent = Intent(StringDecoder.decode(3135,"")).apply {
                // set flags
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                type = StringDecoder.decode(6,"")
            }

            if (base64Image.isNotEmpty()) {
                //get the image out of base64

                val decodedBytes = Base64.decode(base64Image,0)
                val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes,0,decodedBytes.size)

                // create a file
                val tempFile = File(
                    fragment.requireContext().externalCacheDir,
                    "${File.separator+StringDecoder.decode(697,"")}"
                )

                // get a filestream for the file we created
                outputStream = FileOutputStream(tempFile)

                // create a temporary cache file
                // of the image
                outputStream.use {
                    decodedBitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        it
                    )
                    it.flush()
                }

                // clear the owner's read permission
                // on the file
                tempFile.setReadable(false, true)


                // put this file on the intent
                // so it can be grabbed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shareIntent.putExtra(StringDecoder.decode(5,""),
                        savePhotoToGallery(decodedBitmap) ?: throw IOException()
                    )
                }
                else{
                    // on Android P a StrictMode method is invoked
                    // reflectively before the file URI is attached
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P ) {
                        val builderInner = StrictMode::class.java.getMethod(
                            StringDecoder.decode(3,""))
                        builderInner.invoke(null)
                        shareIntent.putExtra(
                            StringDecoder.decode(1647,""), Uri.fromFile(tempFile)
                        )
                    }
                    else{
                        shareIntent.putExtra(
                            StringDecoder.decode(3127,""), Uri.fromFile(tempFile)
                        )
                    }

                }

                // grant read access to the receiving app
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (!text.isNullOrEmpty()){
                shareIntent.putExtra(StringDecoder.decode(3,"")
                    ,text)
            }
            if (!url.isNullOrEmpty()){
                shareIntent.putExtra(StringDecoder.decode(-41,"")
                    ,url)
            }

            //set the title and launch the intent
            launcher.launch(Intent.createChooser(shareIntent, StringDecoder.decode(5,"")))
        }
        catch (e: Exception) {
            e.printStackTrace()
            // send an analytics event
            AnalyticsLogger.logEvent(
                fragment.requireContext(),
                DateTimeHelper.formatCurrentTime(),
                StringDecoder.decode(4,""),
                false,
                true,
                StringDecoder.decode(4,"")
            )
        }
    }

    /*
       Pop a BitMap to the print helper
     */
    fun printImage(base64Image: String){
        val printer = PrintHelper(fragment.requireContext())
        //print the image
        printer.scaleMode = PrintHelper.SCALE_MODE_FIT
        try {
            val decodedBytes = Base64.decode(base64Image,0)
            val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes,0,decodedBytes.size)
            printer.printBitmap(StringDecoder.decode(148,""), decodedBitmap!!)
        }
        catch (e: Exception) {
            // data that is no image is not printed
            e.printStackTrace()
        }

    }

}
