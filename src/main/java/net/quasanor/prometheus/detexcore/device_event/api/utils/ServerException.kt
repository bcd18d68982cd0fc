/*
 * Carries a numeric error code beside the message, so the transformers can report network,
 * parsing, HTTP and server-side failures through one exception type.
 */
package net.quasanor.prometheus.detexcore.device_event.api.utils

class ServerException : RuntimeException {

    /**
     * Stays -1 when only a message is given, as for upstream errors with no mapping.
     */
    var errorCode: Int = -1

    constructor(errorCode: Int, message: String) : super(message) {
        this.errorCode = errorCode
    }

    constructor(message: String) : super(message)


    companion object {
        // Ошибка, при которой нет общения с сервером
        const val CONNECTION_NO_INTERNET            = 800
        const val CONNECTION_TIMEOUT                = 801
        // Fallback code for HTTP 400, 401 and 403 when the error body has no nonzero status.
        const val NOT_AUTHORIZED                    = -2140
        const val NOT_JSON_IN_RESPONSE              = 805
        const val UNKNOWN_SERVICE                   = 0

        const val INVALID_UNIT_ID = 9
        const val INVALID_ENTITY = 28
        const val USERNAME_ALREADY_EXIST = 19
        const val No_APPOINTMENTS_TO_DRIVER = -2130
        const val APPOINTMENT_HAS_ACTIVE_PASSENGER = -2132
    }
}
