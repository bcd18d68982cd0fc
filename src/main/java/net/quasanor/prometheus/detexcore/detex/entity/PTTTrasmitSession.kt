/*
 * Builds PTT_REQUEST messages that start or end voice transmission to one destination. The
 * constructor is private, so the two companion factories are the only way in: each maps
 * DestinationType to "private" or "group" and fixes press or release. The data getter maps that
 * string and flag to one of four Protocol.PTT_REQUEST codes.
 */
package net.quasanor.prometheus.detexcore.detex.entity

import net.quasanor.prometheus.detexcore.detex.Protocol
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.DestinationType
import org.json.JSONObject

/**
 * PTT transmit session message structure (private constructor)
 */
class PTTTrasmitSession private constructor(private val selectedObjectId: String, private val selectedObjectType: String, private val startSession: Boolean)
{

    val data: JSONObject
        get()
        {
            val type: Int
            // For example, startSession("42", GROUP) yields VOICE_GROUP_PRESS.value, while
            // stopSession("42", PRIVATE) yields VOICE_PRIVATE_RELEASE.value.
            if (startSession)
                // Any string other than "group" takes the private codes, but the factories only
                // pass "private" or "group".
                type = if (selectedObjectType == "group")
                    Protocol.PTT_REQUEST.VOICE_GROUP_PRESS.value
                else
                    Protocol.PTT_REQUEST.VOICE_PRIVATE_PRESS.value
            else
                type = if (selectedObjectType == "group")
                    Protocol.PTT_REQUEST.VOICE_GROUP_RELEASE.value
                else
                    Protocol.PTT_REQUEST.VOICE_PRIVATE_RELEASE.value
            val json = JSONObject()
            json.put("MessageID", "PTT_REQUEST")
            json.put("Destination", selectedObjectId)
            json.put("Type", type)
            return json
        }

    companion object
    {

        /**
         * PTT transmit session for type and ID of object (start)
         */
        @JvmStatic
        fun startSession(selectedObjectId: String, selectedObjectType: DestinationType) = PTTTrasmitSession(selectedObjectId, if (selectedObjectType == DestinationType.PRIVATE) "private" else "group", true)

        /**
         * PTT transmit session for type and ID of object (stop)
         */
        @JvmStatic
        fun stopSession(selectedObjectId: String, selectedObjectType: DestinationType) = PTTTrasmitSession(selectedObjectId, if (selectedObjectType == DestinationType.PRIVATE) "private" else "group", false)
    }
}
