/*
 * Builds a LOGIN message whose JSON body holds only its MessageID; each read returns a new object.
 */
package net.quasanor.prometheus.detexcore.detex.entity

import org.json.JSONException
import org.json.JSONObject

/**
 * Command LOGIN message structure
 */
class LoginRequest
{

    val data: JSONObject
        @Throws(JSONException::class)
        get()
        {
            val result = JSONObject()
            result.put("MessageID", "LOGIN")
            return result
        }
}
