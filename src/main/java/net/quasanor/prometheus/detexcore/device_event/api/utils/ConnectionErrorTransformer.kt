/*
 * Turns failed Retrofit calls into ServerException errors, so callers deal with one error type.
 * Network and parsing exceptions from upstream get fixed codes and messages. A response that
 * arrives but is not successful is read for a JSON status and a msg or message text, and is thrown
 * as a ServerException instead of being emitted. Successful responses pass through unchanged. The
 * array and object transformers compose this one first, then check the body itself.
 */
package net.quasanor.prometheus.detexcore.device_event.api.utils

import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.functions.Function

import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Response

/**
 * Generic Transformer to catch common errors.
 * */
class ConnectionErrorTransformer<T: Response<*>> : SingleTransformer<T, T> {
    override fun apply(upstream: Single<T>): SingleSource<T> =
            upstream
                    .onErrorResumeNext(Function {
                        Single.error<T>(
                                when (it) {
                                    is UnknownHostException -> ServerException(ServerException.CONNECTION_NO_INTERNET, "Connection fail. Check internet.")
                                    is SocketTimeoutException -> ServerException(ServerException.CONNECTION_TIMEOUT, "Timeout error. Connection fail. Check internet.")
                                    is SocketException -> ServerException(ServerException.CONNECTION_NO_INTERNET, "Connection fail. Check internet.")
                                    is MalformedJsonException -> ServerException(ServerException.NOT_JSON_IN_RESPONSE, "Not json in response.")
                                    is JsonSyntaxException -> ServerException(ServerException.NOT_JSON_IN_RESPONSE, "Not json in response.")
                                    else -> ServerException(it.message ?: it.javaClass.name)
                                }
                        )
                    })
                    .map {
                        if (it.isSuccessful) {
                            it
                        } else {
                            var errorText: String? = null
                            // status and error start at 0, so a failure that is not 400, 401 or
                            // 403, such as 500, ends with errorCode 0.
                            var status = 0
                            var error = 0
                            // The body can be read only once: kept for the text below.
                            val body = try { it.errorBody()?.string() } catch (e: IOException) { null }
                            // The text is parsed only when a body was read and the error body
                            // declares a content type.
                            if (body != null && it.errorBody()!!.contentType() != null) {
                                val json = try {
                                    // A body that is not valid JSON, or is JSON but not an object,
                                    // throws here and leaves json null. status is copied only when
                                    // the key exists.
                                    JsonParser().parse(body).asJsonObject.also {
                                        if (it.has("status")) status = it["status"].asInt
                                    }
                                } catch (e: Exception) {
                                    null
                                }

                                if (json != null) {
                                    try {
                                        // msg wins over message. If neither key exists, the null
                                        // lookup throws, the catch swallows it, and errorText
                                        // stays null.
                                        errorText = if (json.has("msg")) {
                                            json["msg"].asString
                                        } else {
                                            json["message"].asString
                                        }
                                    } catch (e: Exception) {

                                    }

                                }
                            }

                            // The status from the body is used only for auth-related codes
                            when (it.code()) {
                                // Example: a 401 with body {"status":7} gives code 7, while a 401
                                // with no status gives NOT_AUTHORIZED (-2140).
                                400,
                                401,
                                403 -> error = if (status != 0) status else ServerException.NOT_AUTHORIZED
                            }


                            // Falls back to the raw body text, so a plain-text error page still
                            // reaches the message.
                            if (errorText == null) {
                                errorText = body
                            }
                            throw ServerException(error, errorText ?: "unknown error")
                        }
                    }

    companion object
}
