package net.quasanor.prometheus.detexcore.detex.utils

import android.content.Context
import java.util.UUID

object DeviceUtils {
    private const val SHARED_PREFENCE_NAME = "dvsp"
    private const val DEVICE_ID_KEY = "DID"

    /**
     * The voice device id: a random UUID made on first call and kept in preferences, so it stays
     * the same across starts.
     */
    fun GetDeviceID(context: Context): UUID {
        val preferences = context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE)
        preferences.getString(DEVICE_ID_KEY, null)?.let { return UUID.fromString(it) }
        val deviceId = UUID.randomUUID()
        preferences.edit().apply {
            putString(DEVICE_ID_KEY, deviceId.toString())
            commit()
        }
        return deviceId
    }
}
