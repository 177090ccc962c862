package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.activity.ContactDetailActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONArray
import org.json.JSONObject

class ContactsJsBridge(
    private val fragment: BridgeFragment,
    private val evaluateJs: (String) -> Unit
) : ContactsBridge {
    private val resultJson = JSONObject()
    private var startTime: String = ""

    private val pickContactLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onContactPicked(result)
        }

    private val contactDetailLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onContactDetailReturned(result)
        }

    private val contactsPermissionLauncher: ActivityResultLauncher<String> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            handlePickContactPermission(granted)
        }

    private val contactsPermissionRequestLauncher: ActivityResultLauncher<String> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            handlePermissionState(granted)
        }

    private val settingsLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onRequestPermissionResult(result)
        }

    private val appSettingsLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPermissionResult(result)
        }

    @JavascriptInterface
    override fun getContacts() {
        startTime = DateTimeHelper.formatCurrentTime()
        val context = fragment.requireContext()
        val oldTimestamp =
            AppSettings.readSetting(context, StringUnscrambler.a("", 2365))

        if (PermissionHelper.isContactsPermissionGranted(context)) {
            if (oldTimestamp.isNotEmpty()) {
                val oldDate = DateTimeHelper.addHoursToTime(24, oldTimestamp)
                val newDate = DateTimeHelper.formatCurrentTime()
                val diff = DateTimeHelper.calculateDuration(oldDate, newDate)
                if (diff.hours > 0 || diff.minutes > 0)
                    emitContacts()
                else
                    startContactsLoad()
            } else {
                // No saved timestamp: first load
                startContactsLoad()
            }
        } else {
            val appData = fragment.config.appData
            if (appData.containsKey(StringUnscrambler.a("", -89))) {
                val data = fragment.config.appData[StringUnscrambler.a("", 1443)]!!
                val title = data[StringUnscrambler.a("", 693)].toString()
                val message = data[StringUnscrambler.a("", 1485)].toString()
                PermissionHelper.postRationaleDialog(
                    fragment,
                    title,
                    message,
                    StringUnscrambler.a("", -102),
                    StringUnscrambler.a("", 351),
                    3,
                    permissionLauncher = contactsPermissionRequestLauncher
                )
            } else {
                PermissionHelper.postRationaleDialog(
                    fragment,
                    "",
                    "",
                    StringUnscrambler.a("", 2501),
                    StringUnscrambler.a("", 78),
                    3,
                    permissionLauncher = contactsPermissionRequestLauncher
                )
            }
        }
    }

    @JavascriptInterface
    override fun getOneContact() {
        startTime = DateTimeHelper.formatCurrentTime()
        val context = fragment.requireContext()
        if (PermissionHelper.isContactsPermissionGranted(context)) {
            pickContact()
        } else {
            val appData = fragment.config.appData
            if (appData.containsKey(StringUnscrambler.a("", 21))) {
                val data = fragment.config.appData[StringUnscrambler.a("", 45)]!!
                val title = data[StringUnscrambler.a("", 143)].toString()
                val message = data[StringUnscrambler.a("", 2067)].toString()
                PermissionHelper.postRationaleDialog(
                    fragment,
                    title,
                    message,
                    StringUnscrambler.a("", 3),
                    StringUnscrambler.a("", 319),
                    3,
                    permissionLauncher = contactsPermissionLauncher
                )
            } else {
                PermissionHelper.postRationaleDialog(
                    fragment,
                    "",
                    "",
                    StringUnscrambler.a("", 4),
                    StringUnscrambler.a("", 4),
                    3,
                    permissionLauncher = contactsPermissionLauncher
                )
            }
        }
    }

    fun emitContacts() {
        val context = fragment.requireContext()
        val storedContacts = AppSettings.readSetting(context, StringDecoder.a(561, ""))
        val json = JSONArray(storedContacts)

        val readContactData = StringDecoder.a(91, "") + json + ';'
        Handler(Looper.getMainLooper()).postDelayed({
            evaluateScript(readContactData)
        }, 1000)

        val responseData = JSONObject()
        responseData.put(StringDecoder.a(-15, ""), true)
        postJsonDelayed(responseData)

        AnalyticsLogger.logEvent(fragment.requireContext(), startTime, StringDecoder.a(5, ""), true, true, StringDecoder.a(6, ""))
    }

    fun pickContact() {
        val intent = Intent(StringDecoder.a(-55, ""), ContactsContract.Contacts.CONTENT_URI)
        pickContactLauncher.launch(intent)
    }

    private fun onContactPicked(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val data: Uri? = result.data!!.data
            val intent = Intent(fragment.requireContext(), ContactDetailActivity::class.java)
            intent.data = data
            contactDetailLauncher.launch(intent)
        } else {
            AnalyticsLogger.logEvent(fragment.requireContext(), startTime, StringDecoder.a(315, ""), false, true, StringDecoder.a(85, ""))
        }
    }

    private fun onContactDetailReturned(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val contactJsonString = result.data?.getStringExtra(StringUnscrambler.a("", 140))
            val json = JSONObject(contactJsonString!!)
            if (json.has(StringUnscrambler.a("", -89)) &&
                (json.has(StringUnscrambler.a("", 3)) || json.has(StringUnscrambler.a("", 6)))
            ) {
                Handler(Looper.getMainLooper()).postDelayed({
                    sendJsonPayload(json)
                }, 1000)
                AnalyticsLogger.logEvent(fragment.requireContext(), startTime, StringUnscrambler.a("", -29), true, true, StringUnscrambler.a("", 935))
            } else {
                PermissionHelper.postRationaleDialog(fragment, message = StringUnscrambler.a("", 76), code = 1)
            }
        } else {
            AnalyticsLogger.logEvent(fragment.requireContext(), startTime, StringUnscrambler.a("", 96), false, true, StringUnscrambler.a("", -17))
        }
        if (result.resultCode == Activity.RESULT_CANCELED) {
            if (PermissionHelper.isContactsPermissionGranted(fragment.requireContext())) {
                pickContact()
            }
        }
    }

    private fun evaluateScript(contactsJson: String) {
        val view = fragment.view
        if (view != null) {
            try {
                evaluateJs(contactsJson)
            } catch (_: Exception) { }
        }
    }

    fun postJsonDelayed(result: JSONObject) {
        Handler(Looper.getMainLooper()).postDelayed({
            sendJsonResult(result)
        }, 1000)
    }

    private fun sendJsonResult(result: JSONObject) {
        val view = fragment.view
        if (view != null) {
            try {
                val json = StringBuilder()
                json.append(StringDecoder.a(52 - 13, "")).append(result).append(StringDecoder.a(1062 + 113, ""))
                val jsUrl = json.toString()
                evaluateJs(jsUrl)
            } catch (_: Exception) { }
        }
    }

    private fun handlePickContactPermission(granted: Boolean) {
        if (granted) {
            fragment.setThreshold(StringDecoder.a(107 - 102, ""))
            pickContact()
        } else {
            val context = fragment.requireContext()
            val permission = AppSettings.readSetting(context, StringDecoder.a(441, ""))
            if (permission.isEmpty() || permission.equals(StringDecoder.a(6, ""), ignoreCase = true)) {
                AnalyticsLogger.logEvent(context, startTime, StringDecoder.a(10, ""), false, false, StringDecoder.a(2331, ""))
            }
            PermissionHelper.onContactsPermissionDenied(fragment, 101, settingsLauncher)
        }
    }

    private fun handlePermissionState(
        granted: Boolean
    ) {
        if (granted) {
            fragment.setThreshold(StringUnscrambler.a("", -69))
            resultJson.put(StringUnscrambler.a("", 145), StringUnscrambler.a("", 96))
            startContactsLoad()
            PermissionHelper.sendPermissionStatus(fragment, evaluateJs)
        } else {
            val context = fragment.requireContext()
            val permission = AppSettings.readSetting(
                context,
                StringUnscrambler.a("", 140)
            )

            if (permission.isEmpty() || permission.equals(StringUnscrambler.a("", -87), ignoreCase = true)) {
                val data = JSONObject()
                data.put(StringUnscrambler.a("", 3009), false)
                data.put(StringUnscrambler.a("", 215), StringUnscrambler.a("", 3))
                postJsonDelayed(data)

                PermissionHelper.sendPermissionStatus(fragment, evaluateJs)

                AnalyticsLogger.logEvent(fragment.requireContext(), startTime, StringUnscrambler.a("", 195), false, false, StringUnscrambler.a("", -62))
            }

            PermissionHelper.onContactsPermissionDenied(
                fragment,
                102,
                appSettingsLauncher
            )
        }
    }

    private fun onRequestPermissionResult(result: ActivityResult) {
        val context = fragment.requireContext()
        if (PermissionHelper.isContactsPermissionGranted(context)) {
            pickContact()
        } else {
            AnalyticsLogger.logEvent(fragment.requireContext(), startTime, StringDecoder.a(4, ""), false, false, StringDecoder.a(-3, ""))
        }
    }

    private fun sendJsonPayload(json: JSONObject) {
        val view = fragment.view
        if (view != null) {
            try {
                val js = StringBuilder()
                    .append(StringUnscrambler.a("", 5))
                    .append(json)
                    .append(StringUnscrambler.a("", 211))
                    .toString()
                evaluateJs(js)
            } catch (_: Exception) { }
        }
    }

    fun startContactsLoad() {
        val contactThread = ContactCollector(
            fragment,
            evaluateJs,
            startTime
        )
        Thread(contactThread).start()
    }

    private fun onPermissionResult(result: ActivityResult) {
        if (PermissionHelper.isContactsPermissionGranted(fragment.requireContext())) {
            resultJson.put(StringUnscrambler.a("", 50), StringUnscrambler.a("", 3))
            startContactsLoad()

            PermissionHelper.sendPermissionStatus(fragment, evaluateJs)
        } else {
            AnalyticsLogger.logEvent(fragment.requireContext(), startTime, StringUnscrambler.a("", 92), false, false, StringUnscrambler.a("", 48))
        }
    }
}
