/*
 * Encrypts and decrypts bytes and UTF-8 strings with AES in GCM mode, giving Base64 text for
 * strings. Construction decides where the AES key comes from. It is either a key generated inside
 * the Android keystore, or a random 16-byte key that is RSA-wrapped by a keystore pair and stored
 * in "kssp". Only after the key exists does construction load or create the stored IV. Every
 * encrypt draws its IV from SecureRandom, while the stored IV serves only decrypt's retry.
 */
package net.quasanor.prometheus.detexcore.detex.utils

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Encrypts strings with one app-wide AES key, each with a fresh random IV written before its
 * ciphertext. Values saved before that were all encrypted under the IV kept in the "kssp"
 * preferences, so those decrypt only while both the key and the stored IV are unchanged.
 */
class Enctiptor(private val context: Context) {
    companion object {
        private const val AndroidKeyStore = "AndroidKeyStore"
        private const val AES_MODE = "AES/GCM/NoPadding"
        private const val RSA_MODE = "RSA/ECB/PKCS1Padding"
        private const val KEY_ALIAS = "EnctiptorAlias"
        private const val SHARED_PREFENCE_NAME = "kssp"
        private const val ENCRYPTED_KEY_PREFENCE_NAME = "aes_k"
        private const val IV_PREFENCE_NAME = "iv_k"
        private const val IV_LENGTH = 12
    }
    /**
     * Reassigned by generateRsaKey to a freshly loaded instance; later getEntry and getKey calls
     * use whichever instance is current.
     */
    private var keyStore = KeyStore.getInstance(AndroidKeyStore)
    /**
     * Assigned exactly once in init and used by every encrypt and decrypt.
     */
    private val key: Key
    /**
     * The IV kept in "kssp", used only when decrypt retries after the prefixed read fails.
     */
    private val FIXED_IV: ByteArray

    init {
        // A keystore must be loaded before any alias query, or those calls throw.
        keyStore.load(null)
        // From API 23 the AES key lives in the keystore; before that it is
        // stored in preferences, wrapped with a keystore RSA key, which stays in use once the
        // device is upgraded, as the alias then holds that RSA pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !keyStore.entryInstanceOf(KEY_ALIAS, KeyStore.PrivateKeyEntry::class.java)) {
            generateAndStoreAES()
            key = getSecretKey(context)
        } else {
            generateRsaKey()
            generateAndStoreAESKey()
            key = loadSecretAESKey(context)
        }
        // Must follow the key assignment, since obtainIV initialises a cipher with key when no IV
        // is stored yet.
        FIXED_IV = obtainIV()
    }

    fun encrypt(input: String) : String {
        val inputBytes = input.toByteArray()

        // On the GCMParameterSpec path the bytes are 12 IV bytes, the ciphertext at the input's
        // length, then a 16-byte tag. A 5-byte input gives 33 bytes, or 44 Base64 characters plus
        // the line terminator Base64.DEFAULT adds.
        return Base64.encodeToString(encrypt(inputBytes), Base64.DEFAULT)
    }

    fun encrypt(input: ByteArray) : ByteArray {
        val cipher: Cipher
        // A GCM IV must never repeat under one key, so every call takes a new one.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cipher = Cipher.getInstance(AES_MODE)
            // 128-bit GCM tag.
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        } else {
            cipher = Cipher.getInstance(AES_MODE)
            cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        }

        // The IV goes first so that decrypt can split the first IV_LENGTH bytes back off.
        return iv + cipher.doFinal(input)
    }

    fun decrypt(encrypted: String) : String {
        val encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT)

        // Kotlin's toByteArray() and String(ByteArray) both default to UTF-8, so text round-trips
        // unchanged.
        return String(decrypt(encryptedBytes))
    }

    fun decrypt(encrypted: ByteArray) : ByteArray {
        // A value saved before each one carried its IV fails the tag check read this way, and is
        // read with the stored IV.
        return try {
            // copyOf keeps bytes 0 to 11 as the IV, and copyOfRange passes the rest, tag included,
            // as ciphertext; a 33-byte input splits into 12 and 21 bytes.
            decrypt(encrypted.copyOf(IV_LENGTH), encrypted.copyOfRange(IV_LENGTH, encrypted.size))
        } catch (e: GeneralSecurityException) {
            // Here the whole input, with no prefix removed, is the ciphertext; if this also fails,
            // the exception reaches the caller.
            decrypt(FIXED_IV, encrypted)
        }
    }

    /**
     * Shared by both read paths, which differ only in the IV; the key and parameter type must
     * match those used when encrypting, or doFinal rejects the tag.
     */
    private fun decrypt(iv: ByteArray, encrypted: ByteArray) : ByteArray {
        val cipher: Cipher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cipher = Cipher.getInstance(AES_MODE)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        } else {
            cipher = Cipher.getInstance(AES_MODE)
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        }
        return cipher.doFinal(encrypted)
    }

    private fun obtainIV() : ByteArray {
        val storedIvString = loadIvString()
        // Once an IV is stored it is reused by every later instance, so a new one is generated
        // only while the preference is absent.
        storedIvString?.let { return Base64.decode(it, Base64.DEFAULT) }
        val cipher = Cipher.getInstance(AES_MODE)
        // Without parameters the provider picks a random IV. It is read back and persisted so
        // later instances can read values saved under it.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val ivByte = cipher.iv
        val ivBase64 = Base64.encodeToString(ivByte, Base64.DEFAULT)
        saveIvString(ivBase64)
        return ivByte
    }

    private fun loadIvString() : String? {
        return context
            .getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE)
            .getString(IV_PREFENCE_NAME, null)
    }

    private fun saveIvString(initVectorEncoded: String) {
        context.getSharedPreferences(SHARED_PREFENCE_NAME, Context.MODE_PRIVATE)
            .edit().apply {
                putString(IV_PREFENCE_NAME, initVectorEncoded)
                commit()
            }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun generateAndStoreAES() {
        // Skips generation when the alias already exists, so the same key serves every instance
        // and launch.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore
            )
            keyGenerator.init(KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).apply {
                setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                // Lets encrypt pass its own IV; with randomized encryption required, the keystore
                // rejects a caller-supplied IV in ENCRYPT_MODE.
                setRandomizedEncryptionRequired(false)
            }.build())
            keyGenerator.generateKey()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getSecretKey(context: Context) : Key {
        // The returned key is a keystore handle; its raw bytes are not exposed.
        return keyStore.getKey(KEY_ALIAS, null)
    }

    private fun generateRsaKey() {
        // Replaces the keystore loaded in init with a new loaded instance before the alias check.
        keyStore = KeyStore.getInstance(AndroidKeyStore)

        keyStore.load(null)

        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val startDate = Calendar.getInstance()
            val endDate = Calendar.getInstance()
            // The pair's self-signed certificate is valid from now until 30 years later.
            endDate.add(Calendar.YEAR, 30)

            val spec: AlgorithmParameterSpec =
                KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(startDate.time)
                    .setEndDate(endDate.time)
                    .build()
            val kpg = KeyPairGenerator.getInstance("RSA", AndroidKeyStore)
            kpg.initialize(spec)
            // Stores the pair in AndroidKeyStore under KEY_ALIAS, where the later getEntry calls
            // find it.
            kpg.generateKeyPair()
        }
    }

    @Throws(Exception::class)
    private fun rsaEncrypt(secret: ByteArray) : ByteArray {
        val privateKeyEntry =
            keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry

        val inputCipher = Cipher.getInstance(RSA_MODE)
        // Wraps with the certificate's public key, so unwrapping in rsaDecrypt needs the keystore
        // private key.
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.certificate.publicKey)

        val outputStream = ByteArrayOutputStream()

        val cipherOutputStream = CipherOutputStream(outputStream, inputCipher)
        cipherOutputStream.write(secret)
        // close() runs the cipher's final step, so the output bytes are complete only afterwards.
        cipherOutputStream.close()

        return outputStream.toByteArray()
    }

    @Throws(Exception::class)
    private fun rsaDecrypt(encrypted: ByteArray?): ByteArray {
        val privateKeyEntry =
            keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val outputCipher = Cipher.getInstance(RSA_MODE)
        outputCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)
        val cipherInputStream = CipherInputStream(
            ByteArrayInputStream(encrypted), outputCipher)
        val values = ArrayList<Byte>()
        var nextByte: Int
        // Reads one decrypted byte at a time until -1 marks the end, collecting them in a list
        // because the length is not known in advance.
        while (cipherInputStream.read().also { nextByte = it } != -1) {
            values.add(nextByte.toByte())
        }
        val bytes = ByteArray(values.size)
        for (i in bytes.indices) {
            bytes[i] = values[i]
        }
        return bytes
    }

    private fun generateAndStoreAESKey() {
        val sharedPreferences = context.getSharedPreferences(
            SHARED_PREFENCE_NAME, Context.MODE_PRIVATE)
        val storedEncryptedKeyString = sharedPreferences.getString(
            ENCRYPTED_KEY_PREFENCE_NAME, null)
        // Only the first run creates a key; later runs keep the stored one, so earlier ciphertexts
        // stay readable.
        if (storedEncryptedKeyString == null) {
            // 16 random bytes make an AES-128 key.
            val secret = ByteArray(16)
            val secureRandom = SecureRandom()
            secureRandom.nextBytes(secret)
            // Only the RSA-wrapped form is written to preferences.
            val encryptedSecret = rsaEncrypt(secret)
            val secEncStr = Base64.encodeToString(
                encryptedSecret, Base64.DEFAULT)
            val editor = sharedPreferences.edit()
            editor.putString(ENCRYPTED_KEY_PREFENCE_NAME, secEncStr)
            editor.commit()
        }
    }

    private fun loadSecretAESKey(context: Context) : Key {
        val sharedPreferences = context.getSharedPreferences(
            SHARED_PREFENCE_NAME, Context.MODE_PRIVATE)
        val storedEncryptedKeyString = sharedPreferences.getString(
            ENCRYPTED_KEY_PREFENCE_NAME, null)
        // Relies on generateAndStoreAESKey having stored a value, which init ensures by calling it
        // just before.
        val storedEncryptedKey = Base64.decode(
            storedEncryptedKeyString, Base64.DEFAULT)
        val decryptedKey = rsaDecrypt(storedEncryptedKey)
        return SecretKeySpec(decryptedKey, "AES")
    }
}
