/*
 * Mutable holder for two counters and the last recorded Position.
 */
package net.quasanor.prometheus.detexcore.tracker.entity

class Statistic {
    var sentCount : Long = 0
    var bboxCount : Long = 0
    var lastPosition : Position? = null
}
