/*
 * Holds one selectable fleet object, its owning user and a priority.
 */
package net.quasanor.prometheus.detex.ui.subscribers

data class FleetUser(var objectId: String,
                var objectName: String,
                var userId: String,
                var priority: Int = 0)
