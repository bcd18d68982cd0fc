/*
 * Realm library module whose schema contains only DeviceEvent.
 */
package net.quasanor.prometheus.detexcore.device_event.entity

import io.realm.annotations.RealmModule

@RealmModule(classes = arrayOf(DeviceEvent::class), library = true)
class DeviceEventModule
{

}
