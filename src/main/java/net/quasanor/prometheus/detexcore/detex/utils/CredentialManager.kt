/*
 * Persists five strings, each under its own key in the private "crsp" preferences, encrypting
 * through one Enctiptor before every write and decrypting after every read. Each key has its own
 * save, load and clear methods. All of them open the same preferences file but touch only their
 * own key, so they can be called in any order. Nothing is cached in memory, so every load reflects
 * the last committed write.
 */
package net.quasanor.prometheus.detexcore.detex.utils

import android.content.Context

class CredentialManager(val context: Context) {
    companion object {
        private const val SHARED_PREFENCE_NAME = "crsp"
        private const val LOGIN_KEY = "LGN"
        private const val PASS_KEY = "PSK"
        private const val DNS_KEY = "DNS"
        private const val UID_KEY = "T_LGN"
        private const val TRACKER_DNS_KEY = "T_DNS"
    }

    /**
     * Created with the manager, so the first CredentialManager also sets up the keystore keys and
     * stored IV that Enctiptor needs; every save and load in this class goes through this one
     * instance.
     */
    private val encryptor = Enctiptor(context)

    fun saveLogin(login: String) {
        // Only the Base64 ciphertext from Enctiptor is stored, never the plain login.
        val crptLogin = encryptor.encrypt(login)
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                putString(LOGIN_KEY, crptLogin)
                // commit() writes synchronously, so the calling thread waits until the disk write
                // ends.
                commit()
            }
        }
    }

    fun loadLogin() : String? {
        val crptLogin = context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).getString(LOGIN_KEY, null)
        // A missing key yields null without touching the cipher; a stored value that fails
        // decryption makes Enctiptor throw, and that exception reaches the caller.
        crptLogin?.let { return encryptor.decrypt(crptLogin) }
        // Reached only when nothing is stored, so this returns null.
        return crptLogin
    }

    fun clearLogin() {
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                // Removes only this key; the other four values stay in the file.
                remove(LOGIN_KEY)
                commit()
            }
        }
    }

    fun savePass(pass: String) {
        val crptPass = encryptor.encrypt(pass)
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                putString(PASS_KEY, crptPass)
                commit()
            }
        }
    }

    fun loadPass() : String? {
        val crptPass = context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).getString(
            PASS_KEY, null)
        // Same null-or-decrypt rule as loadLogin.
        crptPass?.let { return encryptor.decrypt(crptPass) }
        return crptPass
    }

    fun clearPass() {
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                remove(PASS_KEY)
                commit()
            }
        }
    }

    fun saveDns(dns: String) {
        val crptDns = encryptor.encrypt(dns)
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                putString(DNS_KEY, crptDns)
                commit()
            }
        }
    }

    fun loadDns() : String? {
        val crptDns = context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).getString(DNS_KEY, null)
        crptDns?.let { return encryptor.decrypt(crptDns) }
        return crptDns
    }

    fun clearDns() {
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                remove(DNS_KEY)
                commit()
            }
        }
    }

    fun saveTrackerUUID(uid: String) {
        val crptUUID = encryptor.encrypt(uid)
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                putString(UID_KEY, crptUUID)
                commit()
            }
        }
    }

    fun loadTrackerUUID() : String? {
        val crptUUID = context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).getString(UID_KEY, null)
        crptUUID?.let { return encryptor.decrypt(crptUUID) }
        return crptUUID
    }

    fun clearTrackerUUID() {
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                remove(UID_KEY)
                commit()
            }
        }
    }

    fun saveTrackerDns(address: String) {
        val crptAddr = encryptor.encrypt(address)
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                putString(
                    TRACKER_DNS_KEY, crptAddr)
                commit()
            }
        }
    }

    fun loadTrackerDns() : String? {
        val crptAddr = context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).getString(TRACKER_DNS_KEY, null)
        crptAddr?.let { return encryptor.decrypt(crptAddr) }
        return crptAddr
    }

    fun clearTrackerDns() {
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE).apply {
            edit().apply {
                remove(TRACKER_DNS_KEY)
                commit()
            }
        }
    }
}
