/*
 * Declares the Retrofit calls for the add_event service. Both overloads send a GET to the base
 * address with svc=add_event and a params query; one authenticates with login and pass, the other
 * with access_token.
 */
package net.quasanor.prometheus.detexcore.device_event.api

import com.google.gson.JsonObject

import io.reactivex.Single

import net.quasanor.prometheus.detexcore.device_event.api.request.QueryDeviceEvent

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiContract {

    @GET("?svc=add_event")
    fun sendEvent(@Query("login") login: String
                  , @Query("pass") pass: String
                  , @Query("params") params : QueryDeviceEvent): Single<Response<JsonObject>>

    @GET("?svc=add_event")
    fun sendEvent(@Query("access_token") accessToken: String
                  , @Query("params") params : QueryDeviceEvent): Single<Response<JsonObject>>
}
