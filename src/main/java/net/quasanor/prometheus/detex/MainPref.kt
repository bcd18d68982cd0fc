/*
 * Persisted boolean stored under the key "switchService", defaulting to false.
 */
package net.quasanor.prometheus.detex

import com.chibatching.kotpref.KotprefModel

object MainPref : KotprefModel() {
    var switchService by booleanPref(false, "switchService")
}
