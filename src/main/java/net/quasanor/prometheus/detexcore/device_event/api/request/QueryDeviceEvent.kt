/*
 * Holds a device-event query, a unit id plus optional event text and time, which Gson writes under
 * the keys unit_id, event and time.
 */
package net.quasanor.prometheus.detexcore.device_event.api.request

import com.google.gson.annotations.SerializedName

import net.quasanor.prometheus.detexcore.device_event.api.ApiModule

data class QueryDeviceEvent(@SerializedName("unit_id")
                            private val unitId: String,

                            @SerializedName("event")
                            private val data: String? = null,

                            @SerializedName("time")
                            private val time: Long? = null
) {
    /**
     * Gives the query as JSON through the shared Gson instance instead of the data-class text.
     */
    override fun toString(): String = ApiModule.gson.toJson(this, QueryDeviceEvent::class.java)
}
