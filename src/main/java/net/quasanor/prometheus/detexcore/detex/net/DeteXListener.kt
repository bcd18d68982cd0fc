/*
 * Base class for receivers of DetexController events; a subclass overrides only the events it
 * needs.
 */
package net.quasanor.prometheus.detexcore.detex.net

import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall
import net.quasanor.prometheus.detexcore.detex.entity.FleetObject
import org.json.JSONObject

/**
 * DetexController events; every callback does nothing unless overridden.
 */
abstract class DeteXListener {
    /**
     * The message may arrive as null, unlike in MSGListener.
     */
    open fun OnMessage(msg: JSONObject?) {}
    open fun OnOpen() {}
    open fun OnClose() {}
    open fun OnError(ex: Throwable) {}
    open fun OnLoginComplete() {}
    open fun OnCallState(activeCall: ActiveCall) {}
    open fun OnGroupUpdated(data: List<FleetObject>) {}
    open fun OnUserUpdated(data: List<FleetObject>) {}
}
