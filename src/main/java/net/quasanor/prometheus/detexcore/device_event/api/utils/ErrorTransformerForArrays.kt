/*
 * Checks the body of a Response<JsonElement> after ConnectionErrorTransformer has turned network
 * and HTTP failures into ServerException. A JSON object body never passes. With an error key it
 * becomes a ServerException carrying that code and the msg or data_error text, and without one a
 * RuntimeException is thrown. Any other body, such as an array, is emitted as it is.
 */
package net.quasanor.prometheus.detexcore.device_event.api.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

import retrofit2.Response

class ErrorTransformerForArrays : SingleTransformer<Response<JsonElement>, JsonElement> {

    override fun apply(upstream: Single<Response<JsonElement>>): SingleSource<JsonElement> =
            upstream
                    .compose(ConnectionErrorTransformer())
                    .map {
                        val json = it.body()
                        if (json is JsonObject){
                            if (json.has("error")){
                                val errorCode = json["error"].asInt
                                // msg is used when both msg and data_error are present.
                                val errorDTO = if (json.has("msg")) json["msg"] else json["data_error"]
                                val errorMessage = errorDTO.asString
                                throw ServerException(errorCode, errorMessage)
                            }
                            throw  RuntimeException("response should be object")
                        }
                        it.body()
                    }

    companion object
}
