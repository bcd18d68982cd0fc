/*
 * Maps failed and successful Single<Response<JsonObject>> streams through
 * ErrorTransformerForObject and reads the errorCode and message of the ServerException that ends
 * each failing stream. The failing inputs are network exceptions thrown upstream, HTTP error
 * responses with JSON or plain bodies, and an HTTP success whose body carries an error field. A
 * body without such a field passes through unchanged.
 */
package net.quasanor.prometheus.detexcore.device_event

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Single
import net.quasanor.prometheus.detexcore.device_event.api.utils.ErrorTransformerForObject
import net.quasanor.prometheus.detexcore.device_event.api.utils.ServerException
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** The events API's error mapping (ErrorTransformerForObject over ConnectionErrorTransformer). */
class ApiErrorsTest {

    /**
     * Asserts there is exactly one error and that it is a ServerException, then returns its code
     * and message as a pair.
     */
    private fun failure(upstream: Single<Response<JsonObject>>): Pair<Int, String?> =
        (upstream.compose(ErrorTransformerForObject()).test().errors().single() as ServerException).let { it.errorCode to it.message }

    /**
     * An HTTP error response with the given status whose body is the raw text, not necessarily
     * JSON.
     */
    private fun http(code: Int, body: String) =
        Single.just(Response.error<JsonObject>(code, ResponseBody.create(MediaType.parse("application/json"), body)))

    private fun ok(body: String) = Single.just(Response.success(JsonParser.parseString(body).asJsonObject))

    @Test
    fun networkFailuresGetConnectionCodes() {
        assertEquals(ServerException.CONNECTION_NO_INTERNET, failure(Single.error(UnknownHostException())).first)
        assertEquals(ServerException.CONNECTION_NO_INTERNET, failure(Single.error(ConnectException())).first)
        assertEquals(ServerException.CONNECTION_TIMEOUT, failure(Single.error(SocketTimeoutException())).first)
    }

    @Test
    fun http401TakesStatusFromBodyElseNotAuthorized() {
        // A 401 body with only "msg" gives NOT_AUTHORIZED and that text; with "status" and
        // "message" the body's status becomes the code, 7 here; a non-JSON 503 body gives code 0
        // and the raw text as the message.
        assertEquals(ServerException.NOT_AUTHORIZED to "Access token required", failure(http(401, """{"msg":"Access token required"}""")))
        assertEquals(7 to "expired", failure(http(401, """{"status":7,"message":"expired"}""")))
        assertEquals(0 to "busy", failure(http(503, "busy")))
    }

    @Test
    fun errorInSuccessfulBodyFailsAndOtherBodiesPass() {
        // A 2xx response still fails when the body has "error": that field becomes the code (9)
        // and "msg" becomes the message.
        assertEquals(9 to "Invalid unit id", failure(ok("""{"error":9,"msg":"Invalid unit id"}""")))
        ok("""{"status":1}""").compose(ErrorTransformerForObject()).test().assertValue { it["status"].asInt == 1 }
    }
}
