/*
 * Shows one picked contact's details and returns the entry the user taps to the caller as a JSON
 * string in the result Intent. onCreate inflates the binding, fits the toolbar and list to the
 * system bars, wires the back button and system back, then passes the intent's data URI to
 * loadContact. loadContact resolves the contact id, gathers the name, emails, phone numbers and
 * photo through PhotoContactReader, draws an avatar and hands the combined list to
 * showContactList. A tap builds a JSON object and finishes with RESULT_OK when the name passes
 * InputValidator, otherwise an alert is shown; both back paths finish with RESULT_CANCELED and no
 * JSON.
 */
package com.pridalia.dps.mobile.sdk.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.pridalia.dps.mobile.sdk.ActivityContactDetailBinding
import com.pridalia.dps.mobile.sdk.PermissionHelper
import com.pridalia.dps.mobile.sdk.BitmapCircleRenderer
import com.pridalia.dps.mobile.sdk.ContactAdapter
import com.pridalia.dps.mobile.sdk.InputValidator
import com.pridalia.dps.mobile.sdk.PhotoContactReader
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.StringDecoder
import com.pridalia.dps.mobile.sdk.StringUnscrambler
import org.json.JSONObject

class ContactDetailActivity : AppCompatActivity() {
    lateinit var binding: ActivityContactDetailBinding
    lateinit var adapter: ContactAdapter

    /**
     * Sets the result and closes the screen; an empty json leaves the Intent without the extra, so
     * cancel paths give the caller an Intent with no payload.
     */
    fun finishWithResult(value: Int, json: String) {
        val data = Intent()
        if (json.isNotEmpty()) {
            data.putExtra(StringDecoder.decode(184, ""), json)
        }
        setResult(value, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-edge drawing is turned on only when the named class can be loaded at runtime;
        // otherwise the window keeps its default system bar handling.
        val canUseEdgeToEdge = isClassAvailable(
            StringDecoder.decode(3, "")
        )
        if (canUseEdgeToEdge) {
            enableEdgeToEdge()
        }

        // Keep the toolbar clear of the system bars by moving its margins
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.toolbar)
        ) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = insets.left
            params.bottomMargin = insets.bottom
            params.rightMargin = insets.right
            params.topMargin = insets.top
            view.layoutParams = params
            // Returning CONSUMED stops these insets from being passed on to the toolbar's child
            // views.
            WindowInsetsCompat.CONSUMED
        }

        // Pad the details list by the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.rcv_contact_details)
        ) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            // Unlike the toolbar listener, the insets are returned unchanged so the list's
            // children still receive them.
            windowInsets
        }
        // With clipToPadding off, rows scroll into the padded inset area instead of being cut off
        // at its edge.
        binding.contactList.clipToPadding = false

        // init runs before any contact loads, so the back button works even when the intent
        // carries no data URI.
        init()

        // Get the data from the Intent.
        intent?.data?.let {
            // Without a data URI nothing is loaded and the list and header stay empty.
            loadContact(it)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(enabled = true) {
            override fun handleOnBackPressed() {
                finishWithResult(RESULT_CANCELED, "")
            }
        })

    }

    fun loadContact(uriContact: Uri) {
        // Look up the contact's id from the picked contact URI
        val projection = arrayOf<String?>(StringUnscrambler.unscramble("", 407))
        val cursor = contentResolver.query(uriContact, projection, null, null, null)

        // Only the first row is read; if the query returns no rows nothing is shown, yet the
        // cursor is still closed below.
        if (cursor!!.moveToFirst()) {
            val contactId =
                cursor.getString(cursor.getColumnIndex(StringUnscrambler.unscramble("", 5)))
            val name: String = PhotoContactReader.getContactName(applicationContext, uriContact) ?: ""
            val emailIds: ArrayList<String> =
                PhotoContactReader.getEmailAddresses(applicationContext, contactId, false)
            val phoneNumbers: ArrayList<String> =
                PhotoContactReader.getPhoneNumbers(applicationContext, contactId, false)
            //here we are getting contact image
            val bitmap: Bitmap? =
                PhotoContactReader.getContactPhoto(applicationContext, contactId)

            if (bitmap != null) {
                binding.contactImage.setImageDrawable(
                    BitmapCircleRenderer.toRoundedDrawable(resources, bitmap)
                )
            } else {
                // With no stored photo the avatar is a generated circle holding the name's first
                // character: "Ana" gives "A", and an empty name gives an empty label.
                val initialBitmap = BitmapCircleRenderer.createCircleBitmap(70f, name.take(1))
                val drawable = BitmapCircleRenderer.toRoundedDrawable(resources, initialBitmap)
                //adding the circle drawable
                binding.contactImage.setImageDrawable(drawable)
            }
            // show contact name
            binding.contactName.text = name
            // Email addresses come before phone numbers, so list positions follow that order.
            val contactValues: ArrayList<String> = ArrayList()
            contactValues.addAll(emailIds)
            contactValues.addAll(phoneNumbers)
            //here showing contact list of contact e.g Email address or Phone number
            showContactList(contactValues, name)
        }
        cursor.close()
    }

    fun showContactList(data: ArrayList<String>, name: String) {
        // Each call replaces the adapter; the listener captures name, so every entry reports the
        // same contact name.
        adapter = ContactAdapter(this, data, object : ContactAdapter.ContactClickListener {

            override fun onContactClick(value: String) {
                val jsonObject = JSONObject()
                jsonObject.put(StringDecoder.decode(91, ""), name)
                if (value.startsWith("")) {
                    // drop(1) removes the first character of the tapped value, so "x123" is stored
                    // as "123".
                    jsonObject.put(StringDecoder.decode(4, ""), value.drop(1))
                    jsonObject.put(StringDecoder.decode(150, ""), StringDecoder.decode(77, ""))
                } else {
                    jsonObject.put(StringDecoder.decode(141, ""), value)
                    jsonObject.put(StringDecoder.decode(-2, ""), StringDecoder.decode(43, ""))
                }
                // The name is checked only after the JSON is built; a failing name keeps the
                // screen open behind the alert instead of returning.
                val isNameValid = InputValidator.isValidName(name)

                if (isNameValid) {
                    // Send contact details using an Intent
                    finishWithResult(Activity.RESULT_OK, json = jsonObject.toString())
                } else {
                    PermissionHelper.postAlertDialog(
                        this@ContactDetailActivity,
                        "",
                        StringDecoder.decode(-39, ""),
                        StringDecoder.decode(903, "")
                    )
                }

            }

        })
        binding.contactList.adapter = adapter
    }

    fun init() {
        binding.backButton.setOnClickListener {
            finishWithResult(RESULT_CANCELED, "")
        }
    }


    /**
     *  Returns whether a class with the given name can be loaded.
     */
    fun isClassAvailable(className: String): Boolean {
        // Class.forName also initializes the class; only ClassNotFoundException maps to false, any
        // other error propagates to the caller.
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
