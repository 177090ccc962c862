package com.pridalia.dps.mobile.sdk

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import java.io.IOException
import java.util.ArrayList
import java.util.HashSet

object PhotoContactReader {

    fun getContactPhoto(context: Context, contactID: String): Bitmap? {
        return try {
            val inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                context.contentResolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID.toLong())
            )
            inputStream?.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun getContactName(context: Context, uriContact: Uri): String? {
        var contactName: String? = null
        val cr = context.contentResolver
        val cursor = cr.query(uriContact, null, null, null, null)!!
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(
                cursor.getColumnIndex(
                    StringDecoder.decode(6, "")
                )
            )
        }
        cursor.close()
        return contactName
    }

    fun getPhoneNumbers(context: Context, contactID: String, validation: Boolean): ArrayList<String> {
        val phoneNumbers = ArrayList<String>()

        val uniqueNumbers = HashSet<String>()

        val cr = context.contentResolver
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI

        val selection = StringDecoder.decode(867, "")
        val selectionArgs = arrayOf(contactID)
        val phones = cr.query(uri, null, selection, selectionArgs, null)
        phones!!.let {
            while (it.moveToNext()) {
                val phoneNumber = it.getString(it.getColumnIndex(StringDecoder.decode(19, "")))
                val data: String
                if (validation) {
                    if (InputValidator.isValidPhone(phoneNumber)) {
                        // Keep only the digits of the number
                        val stringBuilder = StringBuilder()
                        for (i in phoneNumber.indices) {
                            val character = phoneNumber[i]

                            if (Character.isDigit(character)) {
                                stringBuilder.append(character)
                            }
                        }
                        data = stringBuilder.toString()
                    } else {
                        continue
                    }
                } else {
                    data = "" + phoneNumber
                }
                phoneNumbers.add(data)
            }
            it.close()
        }
        // Drop duplicates
        uniqueNumbers.addAll(phoneNumbers)
        phoneNumbers.clear()
        phoneNumbers.addAll(uniqueNumbers)
        return phoneNumbers
    }

    fun getEmailAddresses(context: Context, contactID: String, validation: Boolean): ArrayList<String> {
        val emailList = ArrayList<String>()

        val uniqueEmails = HashSet<String>()

        val cr = context.contentResolver
        val uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI

        val selection = StringDecoder.decode(6, "")
        val selectionArgs = arrayOf(contactID)
        val cursor = cr.query(uri, null, selection, selectionArgs, null)
        cursor!!.let {
            while (it.moveToNext()) {
                val emailAddress = it.getString(it.getColumnIndex(StringDecoder.decode(2891, "")))
                if (validation) {
                    if (InputValidator.isValidEmail(emailAddress)) {
                        emailList.add(emailAddress.lowercase())
                    }
                } else {
                    emailList.add(emailAddress.lowercase())
                }
            }
            it.close()
        }
        // Drop duplicates
        uniqueEmails.addAll(emailList)
        emailList.clear()
        emailList.addAll(uniqueEmails)
        return emailList
    }
}
