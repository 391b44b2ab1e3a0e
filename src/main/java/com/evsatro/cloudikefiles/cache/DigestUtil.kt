/*
 * Computes a message digest of a byte array with a named algorithm. createDigest looks up the
 * MessageDigest and, if that lookup throws NoSuchAlgorithmException, logs warnings and retries
 * once with a fallback lookup.
 */
package com.evsatro.cloudikefiles.cache

import android.text.TextUtils
import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object DigestUtil {

    private val TAG = DigestUtil::class.java.simpleName
    private const val MAX_BUFFER_SIZE = 5 * 1024 * 1024

    /**
     * Each call creates a new MessageDigest, so no digest state is shared between calls.
     */
    fun digest(data: ByteArray, algorithm: String) =
        createDigest(algorithm).apply {
            update(data)
        }.digest()

    fun createDigest(algorithm: String): MessageDigest =
        try {
            MessageDigest.getInstance(if (TextUtils.isEmpty(algorithm)) "" else algorithm)
        } catch (nsaEx: NoSuchAlgorithmException) {
            Log.w(TAG, "No such algorithm: '$algorithm")
            Log.w(TAG, "Falling back to 'MD5")
            try {
                MessageDigest.getInstance("")
            } catch (nsaEx: NoSuchAlgorithmException) {
                Log.e(TAG, "Default algorithm not supported: MD5")
                // A second lookup failure is wrapped in an unchecked RuntimeException, so callers
                // of digest never see NoSuchAlgorithmException.
                throw RuntimeException(nsaEx)
            }
        }

}
