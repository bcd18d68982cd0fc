/*
 * Checks the object body of a successful Response<JsonObject> for an in-band error after
 * ConnectionErrorTransformer has dealt with network and HTTP failures. A body with an error key
 * becomes a ServerException, and any other body is emitted.
 */
package net.quasanor.prometheus.detexcore.device_event.api.utils

import com.google.gson.JsonObject

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

import retrofit2.Response

class ErrorTransformerForObject : SingleTransformer<Response<JsonObject>, JsonObject> {


    override fun apply(upstream: Single<Response<JsonObject>>): SingleSource<JsonObject> =
            upstream
                    .compose(ConnectionErrorTransformer())
                    .map {
                        val json = it.body()!!
                        if (json.has("error")){
                            val errorCode = json["error"].asInt
                            val errorDTO = if (json.has("msg")) json["msg"] else json["data_error"]
                            // Example: {"error":9} with neither msg nor data_error gives
                            // ServerException(9, "unknown error").
                            val errorMessage = errorDTO?.asString ?: "unknown error"
                            throw ServerException(errorCode, errorMessage)
                        }
                        it.body()
                    }

    companion object
}
