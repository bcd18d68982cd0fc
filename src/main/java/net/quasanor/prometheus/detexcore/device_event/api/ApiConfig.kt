/*
 * Holds the base address and the connect, read and write timeouts, in seconds, that ApiModule
 * gives its HTTP client. The private constructor means instances come only from Builder, which
 * starts every timeout at 20 and returns itself from each setter for chaining.
 */
package net.quasanor.prometheus.detexcore.device_event.api

class ApiConfig private constructor(val baseAddress: String, val connectTimeout: Int, val readTimeout: Int, val writeTimeout: Int) {

    class Builder(val baseAddress: String) {
        private var connectTimeout = 20
        private var readTimeout = 20
        private var writeTimeout = 20

        fun setConnectTimeout(connectTimeoutSeconds: Int): Builder {
            connectTimeout = connectTimeoutSeconds
            return this
        }

        fun setReadTimeout(readTimeoutSeconds: Int): Builder {
            readTimeout = readTimeoutSeconds
            return this
        }

        fun setWriteTimeout(writeTimeoutSeconds: Int): Builder {
            writeTimeout = writeTimeoutSeconds
            return this
        }

        fun build(): ApiConfig {
            return ApiConfig(baseAddress, connectTimeout, readTimeout, writeTimeout)
        }

    }
}
