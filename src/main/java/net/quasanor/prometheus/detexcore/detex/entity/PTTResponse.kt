/*
 * Builds the JSON body of a PTT_RESPONSE message addressed back to the given source ID, with
 * Response fixed at 0.
 */
package net.quasanor.prometheus.detexcore.detex.entity

import net.quasanor.prometheus.detexcore.detex.Protocol
import org.json.JSONException
import org.json.JSONObject

/**
 * PTT response message structure
 * @param sourceId ID for source to response
 */
class PTTResponse(val sourceId: String)
{

    val data: JSONObject
        @Throws(JSONException::class)
        get()
        {
            val json = JSONObject()
            json.put("MessageID", "PTT_RESPONSE")
            json.put("Destination", sourceId)
            json.put("Response", 0)
            // No type is passed in, so every response carries the private press code.
            json.put("Type", Protocol.PTT_REQUEST.VOICE_PRIVATE_PRESS.value)
            return json
        }
}
