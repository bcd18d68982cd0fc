package net.quasanor.prometheus.detexcore.detex.net

import org.json.JSONObject

/**
 * SocketController events, called on OkHttp's threads (OnClose and OnError also on the caller's).
 */
interface MSGListener {
    fun OnMessage(msg: JSONObject)
    fun OnOpen()
    fun OnClose()
    fun OnError(ex: Throwable)
}
