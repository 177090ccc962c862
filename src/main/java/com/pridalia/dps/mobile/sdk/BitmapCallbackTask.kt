/*
 * Reads an image from a content URI, scans it for a QR code with ZXing and reports the outcome as
 * a wrapped JSON string through the callback. run decodes the image into a bitmap, turns its
 * pixels into a binary bitmap and passes that to QRCodeReader. Success and failure each build a
 * two-field JSON object, schedule it for the main thread, send the permission status and log an
 * analytics event. Delivery happens one second later and only while the fragment still has a view.
 */
package com.pridalia.dps.mobile.sdk

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

import org.json.JSONObject

/**
 * Decodes the selected image, analyzes its pixels and reports the result through the callback.
 */
class BitmapCallbackTask(
            var imageUri: Uri,
            var fragment: BridgeFragment,
            var callback: (String) -> Unit,
    var startTime: String
        ) : Runnable {

  override fun run() {
    try {
      var bitmap: Bitmap?

      // Create a bitmap using the selected image
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        bitmap = MediaStore.Images.Media.getBitmap(
                      this.fragment.context?.contentResolver,
                      this.imageUri
        )
      } else {
        // With a detached fragment the context is null, so source and bitmap stay null; the !!
        // below then throws and the catch branch runs.
        val source = fragment.context?.let {
          ImageDecoder.createSource(
            it.contentResolver,
                this.imageUri
          )
        }
        bitmap = source?.let { ImageDecoder.decodeBitmap(it) }
        // The decoded bitmap is replaced by a mutable RGBA_F16 copy before its pixels are read.
        bitmap = bitmap?.copy(Bitmap.Config.RGBA_F16, true)
      }

      // Create an array to get pixels data from the image using the total amount of pixels the
      // image has
      val imageData = IntArray(bitmap!!.width * bitmap.height)
      // getPixels writes one ARGB int per pixel, row by row with stride equal to width, so a
      // 640x480 image fills all 307200 slots.
      bitmap.getPixels(imageData, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

      // The luminance source reduces the ARGB ints to grey levels, and HybridBinarizer thresholds
      // them into the black and white matrix the reader works on.
      val luminanceSource = RGBLuminanceSource(bitmap.width, bitmap.height, imageData)
      val binarizer = HybridBinarizer(luminanceSource)
      val binaryBitmap = BinaryBitmap(binarizer)
      // Analyze the pixel data of the image
      val reader = QRCodeReader()
      // decode throws when no readable QR code is found, which sends control to the failure
      // branch.
      val result = reader.decode(binaryBitmap)

      val jsonDataObject = JSONObject()

      val jsonKey = StringUnscrambler.decode("", 3)
      jsonDataObject.put(
                jsonKey,
                StringUnscrambler.decode("", 117)
      )
      jsonDataObject.put(
                StringUnscrambler.decode("", 1275),
                result.text
      )

      // postResult only schedules delivery, so the calls below run without waiting for the
      // one-second delay.
      postResult(jsonDataObject)
      PermissionHelper.sendPermissionStatus(fragment, this.callback)
      AnalyticsLogger.logEvent(
                this.fragment.requireContext(),
        startTime,
                StringUnscrambler.decode("", 5),
                true,
                true,
        StringUnscrambler.decode("", 4)
      )

    } catch (e: Exception) {
      // Without a view nothing is posted, sent or logged.
      if (this.fragment.view == null) {
        return
      }

      val jsonDataObject = JSONObject()
      val jsonKey = StringUnscrambler.decode("", 341)
      jsonDataObject.put(
                jsonKey,
                StringUnscrambler.decode("", 1369)
      )
      // The failure payload carries an empty string where the success payload carries result.text.
      jsonDataObject.put(
                StringUnscrambler.decode("", 6),
                ""
      )

      postResult(jsonDataObject)
      PermissionHelper.sendPermissionStatus(fragment, this.callback)
      // The event is logged with false where the success path passes true.
      AnalyticsLogger.logEvent(
                this.fragment.requireContext(),
        startTime,
                StringUnscrambler.decode("", 3),
                false,
                true,
        StringUnscrambler.decode("", 5)
      )

    }
  }

  /**
   * Passes the result to the callback on the main thread after a delay.
   */
  private fun postResult(resultData: JSONObject) {
    // Posting to the main looper makes the callback run on the UI thread after 1000 ms, whatever
    // thread run was called on.
    Handler(Looper.getMainLooper()).postDelayed(object: Runnable {
      override fun run() {
        invokeCallback(this@BitmapCallbackTask, resultData)
      }
    }, 1000)
  }

  companion object {
    private fun invokeCallback(receiver: BitmapCallbackTask, value: JSONObject) {
      // The view is checked again at delivery because the fragment may lose it during the delay.
      if (receiver.fragment.view != null) {
        try {
          val prefix = StringDecoder.decode(6, "")
          val data = StringBuilder().append(prefix).append(value).toString()
          // The callback receives the prefix, then the JSON object's string form, then a suffix
          // from StringDecoder.
          receiver.callback.invoke(
                        StringBuilder().append(data).append(
                            StringDecoder.decode(3, "")
                        ).toString()
          )
        } catch (err: Exception) {
          // Failures of the callback are ignored
        }
      }
    }
  }
}
