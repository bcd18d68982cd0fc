/*
 * Holds a server reply whose only field, result, stays null when the JSON leaves it out.
 */
package net.quasanor.prometheus.detexcore.device_event.api.responce

import com.google.gson.annotations.SerializedName

data class DTO_Response(
        @SerializedName("result")
        val result: Boolean? = null
)
