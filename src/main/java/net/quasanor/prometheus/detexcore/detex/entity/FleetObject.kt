package net.quasanor.prometheus.detexcore.detex.entity

/**
 * A user (DATAEX 10) or group (DATAEX 12) of the voice server
 *
 * @param objectId Base64 ID, the Destination of PTT requests
 * @param objectName user or group name; renamed in place by Operation 3
 * @param userId server user id (empty for groups)
 * @param priority group priority (0 for users)
 */
data class FleetObject(var objectId: String, var objectName: String, var userId: String, var priority: Int)
