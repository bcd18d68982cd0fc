package net.quasanor.prometheus.detexcore.detex.net

import java.util.concurrent.TimeoutException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One WebSocket to the voice server ("ws://host:port"), one JSON object per text message.
 * Events of a socket that was replaced or dropped are not reported.
 */
class SocketController(private val msgListener: MSGListener) {
    private val client = OkHttpClient()
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var currentListener: SocketListener? = null
    /**
     * Set by DetexController at LOGIN_RESPONSE, cleared whenever the socket goes.
     */
    @Volatile
    private var connected = false

    companion object {
        private val log: Logger = LoggerFactory.getLogger(SocketController::class.java.simpleName)
        /**
         * Watchdog period in ms (DEVICE_CONTEXT PingTimeout)
         */
        @Volatile
        var pingTimeOut: Long = 10000L
        /**
         * Watchdog periods passed since the last PING from the server
         */
        @Volatile
        var pingTimeOutTicks: Int = 0
    }

    fun isConnected(): Boolean = connected

    fun setConnected(value: Boolean) {
        connected = value
    }

    fun connectWebSocket(wsAddress: String) {
        // A socket still logging in is replaced.
        drop()
        log.debug("connectWebSocket ws://$wsAddress")
        try {
            val request = Request.Builder().url("ws://$wsAddress").build()
            val listener = SocketListener()
            currentListener = listener
            webSocket = client.newWebSocket(request, listener)
        } catch (e: Exception) {
            log.error("connectWebSocket:" + e.message)
            currentListener = null
            msgListener.OnError(e)
        }
    }

    fun sendMessage(msg: JSONObject) {
        val sent = webSocket?.send(msg.toString()) ?: false
        if (!sent) log.warn("sendMessage not sent:" + msg.optString("MessageID"))
    }

    /**
     * Normal close (1000); reports OnClose when a socket was there.
     */
    fun close() {
        val socket = webSocket
        currentListener = null
        webSocket = null
        connected = false
        if (socket != null) {
            socket.close(1000, null)
            msgListener.OnClose()
        }
    }

    /**
     * The server stopped answering PING: the socket is dropped and an error reported, which makes
     * DetexController reconnect.
     */
    fun pingTimeOut() {
        log.warn("pingTimeOut")
        drop()
        msgListener.OnClose()
        msgListener.OnError(TimeoutException("Ping timeout"))
    }

    private fun drop() {
        val socket = webSocket
        currentListener = null
        webSocket = null
        connected = false
        socket?.cancel()
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (currentListener !== this) return
            log.debug("onOpen")
            msgListener.OnOpen()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (currentListener !== this) return
            try {
                msgListener.OnMessage(JSONObject(text))
            } catch (e: Exception) {
                log.error("onMessage:" + e.message)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (currentListener !== this) return
            log.debug("onClosed $code $reason")
            currentListener = null
            this@SocketController.webSocket = null
            connected = false
            msgListener.OnClose()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (currentListener !== this) return
            log.error("onFailure:" + t.message)
            currentListener = null
            this@SocketController.webSocket = null
            connected = false
            msgListener.OnClose()
            msgListener.OnError(t)
        }
    }
}
