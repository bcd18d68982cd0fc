/*
 * Declares Position and TextMessage as the Realm schema of a library module.
 */
package net.quasanor.prometheus.detexcore.tracker.entity

import io.realm.annotations.RealmModule

@RealmModule(library = true, classes = [Position::class, TextMessage::class])
class TrackerModule
