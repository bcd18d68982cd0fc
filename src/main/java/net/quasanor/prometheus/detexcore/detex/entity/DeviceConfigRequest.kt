/*
 * Builds the JSON body of a DEVICE_CONFIG message from the user's login, password hash, device
 * UUID and RTP stream id. Nothing is cached: each read of data makes a new request object. UUIDs
 * are turned into bytes by Protocol.uuidToBytes and sent as Base64 strings.
 */
package net.quasanor.prometheus.detexcore.detex.entity

import android.os.Build
import android.util.Base64
import java.util.UUID
import net.quasanor.prometheus.detexcore.detex.Protocol
import org.json.JSONException
import org.json.JSONObject

/**
 * Command DEVICE_CONFIG message structure
 *
 * @param login string login (during authorisation) for user
 * @param password string hash for user password
 * @param deviceID device ID UUID
 * @param ssrc RTP stream identifier
 */
class DeviceConfigRequest(val login: String, val password: String, val deviceID: UUID, val ssrc: Int)
{

    val data: JSONObject
        @Throws(JSONException::class)
        get()
        {
            // Device facts are packed into one semicolon-separated string of KEY=value pairs, e.g.
            // "MANUFACTURER=X; MODEL=Y; SERIAL=Z; OSVERSION=W".
            val deviceDescription = String.format("MANUFACTURER=%s; MODEL=%s; SERIAL=%s; OSVERSION=%s", Build.MANUFACTURER,
                    Build.MODEL, Build.SERIAL, Build.VERSION.RELEASE)
            val deviceData = JSONObject()
            // A new random session UUID is made on every read, so two reads of data carry
            // different SessionID values; keep one result if the session must stay the same.
            val sessionId = UUID.randomUUID()
            val statusId = UUID(0, 0)
            // NO_WRAP keeps each Base64 value on one line with no trailing newline.
            deviceData.put("SessionID", Base64.encodeToString(Protocol.uuidToBytes(sessionId), Base64.NO_WRAP))
            deviceData.put("ID", Base64.encodeToString(Protocol.uuidToBytes(deviceID), Base64.NO_WRAP))
            deviceData.put("StatusID", Base64.encodeToString(Protocol.uuidToBytes(statusId), Base64.NO_WRAP))
            deviceData.put("DeviceDescription", deviceDescription)
            deviceData.put("Login", login)
            deviceData.put("AvatarHash", "")
            val request = JSONObject()
            request.put("MessageID", "DEVICE_CONFIG")
            request.put("Ssrc", ssrc)
            request.put("AppName", "APIClientAndroid")
            request.put("VersionName", "5.5")
            request.put("VersionCode", 1)
            request.put("AudioCodec", 0)
            request.put("Password", password)
            // Device fields sit in a nested object under DeviceData, while the credentials,
            // version and codec sit at the top level.
            request.put("DeviceData", deviceData)
            return request
        }

    companion object
    {
        /**
         * Detex API version
         */
        val VERSION = "5.6.0.2"
    }
}
