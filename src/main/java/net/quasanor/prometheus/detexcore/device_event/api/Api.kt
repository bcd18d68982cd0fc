/*
 * Wraps the Retrofit service so that uploading one event yields a Single<Boolean>.
 */
package net.quasanor.prometheus.detexcore.device_event.api

import com.google.gson.Gson

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import net.quasanor.prometheus.detexcore.device_event.api.request.QueryDeviceEvent
import net.quasanor.prometheus.detexcore.device_event.api.utils.ErrorTransformerForObject

class Api(apiService: ApiContract) {
    private val mGson: Gson = ApiModule.gson
    private val mApiService: ApiContract = apiService

    /**
     * Runs the call on the IO scheduler and, after ErrorTransformerForObject, emits true only when
     * the JSON field "status" equals 1.
     */
    fun sendEventToServer(accessToken: String, deviceId: String, time: Long, data: String): Single<Boolean> {
        val queryDeviceEvent = QueryDeviceEvent(deviceId, data, time)
        return mApiService
            .sendEvent(accessToken, queryDeviceEvent)
            .subscribeOn(Schedulers.io())
            .compose(ErrorTransformerForObject())
            .map { element -> element["status"].asInt == 1 }
    }
}
