/*
 * Turns an object's declared fields, found by reflection, into a flat JSON object that maps each
 * field name to a string value.
 */
package com.pridalia.dps.mobile.sdk

import org.json.JSONException
import org.json.JSONObject

object ReflectionJsonSerializer {
    @Throws(IllegalAccessException::class, JSONException::class)
    fun toJson(obj: Any): JSONObject {
        val json = JSONObject()
        // declaredFields covers only this class, not superclasses, and includes private and static
        // fields.
        val fields = obj.javaClass.declaredFields
        for (field in fields) {
            field.isAccessible = true
            val key = field.name
            val value = java.lang.String.valueOf(field.get(obj))
            // Fields whose string form equals the excluded value are left out
            if (value != StringDecoder.decode(945, "")) {
                json.put(key, value)
            }
        }
        return json
    }
}
