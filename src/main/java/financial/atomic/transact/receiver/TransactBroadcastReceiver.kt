/*
 * Decodes Transact event broadcasts and passes each one to overridable callbacks. onReceive reads
 * the event name from the "type" extra and a JSON payload from the "data" extra, and ignores
 * intents whose action is not Transact.ACTION_EVENT. For each handled event it calls the raw
 * JSONObject overload first and the parsed overload second, so subclasses override whichever form
 * they need. Every callback is a no-op except onOpenURL(Uri, Context?), which opens the link in a
 * viewing activity. Task and auth status payloads are decoded with kotlinx.serialization into
 * typed update objects.
 */
package financial.atomic.transact.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import financial.atomic.transact.Config.TaskStatusUpdate
import financial.atomic.transact.Config.TransactAuthStatusUpdate
import financial.atomic.transact.Transact
import financial.atomic.transact.Transact.Event

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class TransactBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Intents without extras carry neither a type nor data, so they are ignored.
        if (intent == null || intent.extras == null) return

        var event: Event
        try {
            val type = intent.extras?.getString("type")!!
            // Event.valueOf needs the exact constant name, such as "CLOSE"; any other string
            // throws IllegalArgumentException, which is logged before the broadcast is dropped.
            event = Event.valueOf(type)
        } catch (e: IllegalArgumentException) {
            Log.e("TBR", "Invalid Event Type", e)
            return
        }
        // A missing data extra becomes an empty object, so the opt lookups below fall back to
        // their defaults.
        val data = JSONObject(intent.extras?.getString("data") ?: "{}")
        if (intent.action != Transact.ACTION_EVENT) {
            Log.e("TBR", "Invalid Intent Action: ${intent.action}")
            return
        }

        // Event values not matched here reach the empty else branch and are ignored.
        when (event) {
            Event.DATA_REQUEST -> {
                val fields = mutableListOf<String>()
                val fieldsArray = data.optJSONArray("fields") ?: JSONArray()
                // Collects the requested field names in array order; a missing "fields" key gives
                // an empty list.
                for (i in 0 until fieldsArray.length()) {
                    fields.add(fieldsArray.getString(i))
                }
                onDataRequest(data)
                onDataRequest(fields, data.optString("taskId"), data.optString("userId"), data.optString("identifier"))
            }
            Event.INTERACTION -> {
                val name = data.optString("name")
                val value = data.optJSONObject("value") ?: JSONObject()
                onInteraction(data)
                onInteraction(name, value)
            }
            Event.TASK_STATUS_UPDATE -> dispatchTaskStatusUpdate(data)
            Event.AUTH_STATUS_UPDATE -> dispatchAuthStatusUpdate(data)
            Event.CLOSE -> {
                val reason = data.optString("reason")
                onClose(data)
                onClose(reason)
            }
            Event.OPEN_URL -> {
                onOpenURL(data, context)
                // The typed overload receives the "url" string parsed into a Uri.
                onOpenURL(Uri.parse(data.optString("url")), context)
            }
            Event.FINISH -> {
                val taskId = data.optString("taskId")
                onFinish(data)
                onFinish(taskId)
            }
            Event.LAUNCH -> onLaunch()
            else -> {}
        }
    }

    /////
    // Events
    ////

    open fun onAuthStatusUpdate(data: JSONObject) {}
    open fun onAuthStatusUpdate(authStatus: TransactAuthStatusUpdate) {}

    open fun onOpenURL(data: JSONObject, context: Context?) {}
    /**
     * With no context nothing happens. Otherwise the URL is opened in a new task, which starting
     * an activity from a receiver's context requires, with a "new_window" extra set to true.
     */
    open fun onOpenURL(url: Uri, context: Context?) {
        if (context == null) return

        val intent = Intent(Intent.ACTION_VIEW, url).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        intent.putExtras(Bundle().apply {
            putBoolean("new_window", true)
        })

        context.startActivity(intent)
    }

    open fun onDataRequest(data: JSONObject) {}
    open fun onDataRequest(fields: List<String>, taskId: String, userId: String, identifier: String) {}

    open fun onTaskStatusUpdate(data: JSONObject) {}
    open fun onTaskStatusUpdate(taskData: TaskStatusUpdate) {}

    @Throws(JSONException::class)
    open fun onInteraction(data: JSONObject) {}
    open fun onInteraction(name: String, value: JSONObject) {}

    @Throws(JSONException::class)
    open fun onClose(data: JSONObject) {}
    open fun onClose(reason: String) {}

    @Throws(JSONException::class)
    open fun onFinish(data: JSONObject) {}
    open fun onFinish(taskId: String) {}

    open fun onLaunch() {}

    /////
    // Utilities
    ////

    private fun dispatchTaskStatusUpdate(data: JSONObject) {
        // A fresh Json instance is built for each update. coerceInputValues replaces nulls or
        // unknown enum values with property defaults, and ignoreUnknownKeys skips keys that
        // TaskStatusUpdate does not declare.
        val json = Json { configureTaskJson() }
        val update = json.decodeFromString<TaskStatusUpdate>(data.toString())
        onTaskStatusUpdate(data)
        onTaskStatusUpdate(update)
    }

    private fun dispatchAuthStatusUpdate(data: JSONObject) {
        // Auth updates follow the same steps: the payload is decoded first, then the raw callback
        // runs, then the typed one.
        val json = Json { configureAuthJson() }
        val update = json.decodeFromString<TransactAuthStatusUpdate>(data.toString())
        onAuthStatusUpdate(data)
        onAuthStatusUpdate(update)
    }

    private fun JsonBuilder.configureTaskJson() {
        coerceInputValues = true
        ignoreUnknownKeys = true
    }

    private fun JsonBuilder.configureAuthJson() {
        coerceInputValues = true
        ignoreUnknownKeys = true
    }
}
