/*
 * Realm-stored record of an event for a target, keyed by its time, with a delivery flag and a task
 * identifier.
 */
package net.quasanor.prometheus.detexcore.device_event.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class DeviceEvent() : RealmObject()
{
    /**
     * As the primary key, time must be unique, so two events with the same time cannot be stored
     * as separate rows.
     */
    @PrimaryKey
    var time: Long = 0
    var targetId: String = ""
    var event: String = ""
    var delivered: Boolean = false
    var taskUUID: String = ""

    constructor(targetId:String, time: Long, event: String) : this()
    {
        this.targetId = targetId
        this.time = time
        this.event = event
    }
}
