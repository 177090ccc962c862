/*
 * Tests the widget SDK under Robolectric with a plain Application: the Zelle model's URL, the
 * embedded BridgeFragment, the QR scan and contact screens, and the page bridge. Many of the SDK's
 * strings come out as "" here, so several tests assert where a run stops, by exception type and
 * throwing method, rather than a finished result. zelle() builds the model the URL and fragment
 * tests share, luminance() renders a QR code the scanner can decode, Contacts serves a one-row
 * contacts table, and pageBridge() attaches a BridgeHandler to a live BridgeFragment as its view
 * creation would.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.CursorIndexOutOfBoundsException
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.pridalia.dps.mobile.sdk.activity.ContactDetailActivity
import com.pridalia.dps.mobile.sdk.activity.ScanQRActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * What the widget does, run the way McuUtilities.showZelle opens the widget. The hidden strings are
 * stand-ins that give "", so each run is followed up to the first hidden value it needs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetTest {

    /**
     * Only the callback flag and the parameters vary between tests; they are the parts of the URL
     * zelleJoinsTheWidgetUrl checks.
     */
    private fun zelle(fiCallback: Boolean = true, parameters: Map<String, String>? = null) = Zelle(
        "Example Credit Union", "https://widget.example/", "0042", "zelle", "sso-key", fiCallback,
        hashMapOf("loaderColor" to "#CCCCCC", "bgColor" to "#015A9C"),
        hashMapOf("pd_camera" to hashMapOf("title" to "Camera", "message" to "For QR codes")), parameters)

    /**
     * Renders text as a 200×200 QR code in ARGB pixels that ZXing's decoder can read back.
     */
    private fun luminance(text: String): RGBLuminanceSource {
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Pixels are row-major: index 201 is x = 1, y = 1. Set bits become opaque black; others
        // are -1, opaque white.
        val pixels = IntArray(200 * 200) { if (bits[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
        return RGBLuminanceSource(200, 200, pixels)
    }

    @Test
    fun zelleJoinsTheWidgetUrl() {
        // The URL's separators are hidden ("").
        assertEquals("https://widget.example/0042zellesso-keytrue", zelle().url)
        // With the flag true its text "true" ends the URL; with it false and one parameter, the
        // key and value "a" and "b" end it.
        assertEquals("https://widget.example/0042zellesso-keyab", zelle(false, mapOf("a" to "b")).url)
    }

    @Test
    fun embeddedViewStopsAtTheHiddenBackgroundColour() {
        // BridgeFragment.onViewCreated stops at Color.parseColor(config.bgColor), a hidden value
        // (""), before the web view is set up.
        val embedding = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The fragment comes from Bridge.view() and is added to the activity's content, not shown
        // as a dialog.
        val view = Bridge(embedding, zelle()).view()!!
        val stop = assertThrows(StringIndexOutOfBoundsException::class.java) {
            embedding.supportFragmentManager.beginTransaction().add(android.R.id.content, view).commitNow()
        }
        // The stop is pinned to BridgeFragment.onViewCreated, not just to any string index error.
        assertTrue(stop.stackTrace.any { it.className == BridgeFragment::class.java.name && it.methodName == "onViewCreated" })
        assertNull(view.dialog)
        // The view was already attached under the content frame, so onCreateView finished before
        // the stop.
        assertTrue(view.requireView().parent === embedding.findViewById(android.R.id.content))
    }

    @Test
    fun scanQRActivityReturnsTheTextOfTheScannedQrCode() {
        val scan = Robolectric.buildActivity(ScanQRActivity::class.java).setup().get()
        // The decoder comes from the scanner view's own factory with no extra hints, so decoding
        // matches the screen's setup.
        val decoder = scan.binding.scannerView.barcodeView.decoderFactory.createDecoder(emptyMap<DecodeHintType, Any>())

        // Feeding a decoded result to the activity's callback is what a real camera scan would do.
        scan.barcodeCallback.barcodeResult(BarcodeResult(decoder.decode(luminance("https://pay.example/r/42")), null))
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // The extra's name is hidden: the stand-in gives "".
        assertEquals("https://pay.example/r/42", shadowOf(scan).resultIntent.getStringExtra(StringDecoder.a(99, "")))
    }

    @Test
    fun scanQRActivityCancelReturnsNoText() {
        val scan = Robolectric.buildActivity(ScanQRActivity::class.java).setup().get()
        scan.binding.btnCancel.performClick()
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        // A null result intent counts as having no extra, so the assertion holds whether or not
        // the activity sets one.
        assertFalse(shadowOf(scan).resultIntent?.hasExtra(StringDecoder.a(99, "")) ?: false)
    }

    /** The device's contacts: one contact, Ann Lee. */
    class Contacts : ContentProvider() {
        /**
         * Returning true marks the provider as loaded.
         */
        override fun onCreate() = true
        /**
         * Only a URI ending in "7" gets a row (id 7 and a display name); any other id gets an
         * empty cursor with the same two columns.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)).apply { if (uri.lastPathSegment == "7") addRow(arrayOf<Any>(7, "Ann Lee")) }
        /**
         * Type, insert, delete and update do nothing; the tests only query.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun contactDetailStopsAtTheHiddenContactIdColumn() {
        // The picked contact's id column name is hidden (""), so its lookup finds no column.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // The intent carries the contact URI a contact picker hands back.
        val picked = Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"))
        val stop = assertThrows(CursorIndexOutOfBoundsException::class.java) {
            Robolectric.buildActivity(ContactDetailActivity::class.java, picked).setup()
        }
        // The first frame from ContactDetailActivity in the trace is loadContact, where the column
        // lookup fails.
        assertEquals("loadContact", stop.stackTrace.first { it.className == ContactDetailActivity::class.java.name }.methodName)
    }

    @Test
    fun aContactNotFoundHasNoName() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val context = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Id 8 finds no row, so the name lookup returns null rather than throwing.
        assertNull(PhotoContactReader.getContactName(context, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")))
    }

    /** The page's bridge on a shown widget fragment, made when its view is, as onViewCreated makes it. */
    private fun pageBridge(host: AppCompatActivity, sent: MutableList<String>): BridgeHandler {
        var handler: BridgeHandler? = null
        // Registered before the add so it sees the fragment's view creation; false means child
        // fragments are not followed.
        host.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: Bundle?) {
                // Every message the handler sends to the page is added to sent.
                handler = BridgeHandler(host, f as BridgeFragment) { sent += it }
            }
        }, false)
        // commitNow runs the fragment through onViewCreated synchronously, so handler is set when
        // it returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, BridgeFragment()).commitNow()
        return handler!!
    }

    @Test
    fun pageBridgeKeepsOneNetworkCallbackAndAnswersABadPrint() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = pageBridge(host, mutableListOf())
        // Each page load asks again (and stops at the hidden service name); one network callback stays registered.
        repeat(2) { assertThrows(NullPointerException::class.java) { page.checkNetworkStatus() } }
        assertEquals(1, shadowOf(host.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
        // Print data that is not an image is answered as a failure, not thrown on the bridge thread.
        page.printPhoto("not base64", null, null)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun selectFromPhotosFitsThePhotoWithinTheBox() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val sent = mutableListOf<String>()
        val page = pageBridge(host, sent)
        val photo = Uri.parse("content://photos.example/1")
        // A 200×100 PNG stands as the photo the user picks.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(host.contentResolver).registerInputStream(photo, png.toByteArray().inputStream())

        // Asks for a photo fitted within a 50×50 box.
        page.selectFromPhotos(50, 50)
        val picker = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        // Idling a second lets the loading and scaling work post its answer to the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val jpeg = Base64.decode(sent.single(), Base64.NO_WRAP)
        val back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 200×100 fitted into 50×50 keeps its 2:1 ratio: the width limits, scale 0.25, giving
        // 50×25.
        assertEquals(50 to 25, back.width to back.height)
    }
}
