/*
 * Digest and hash-string helpers. getDigest resolves a MessageDigest by name, with MD5 as the
 * default and an optional fallback, and the sha1 helpers build or detect "sha1:"-prefixed strings.
 */
package com.evsatro.cloudikephotos.util

import android.util.Base64
import com.evsatro.logging.Logger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object CryptoUtil {
    fun getDigest(algorithm: String?, fallbackToMd5: Boolean = false): MessageDigest {
        try {
            // A null or empty algorithm name selects MD5 directly.
            return if (algorithm.isNullOrEmpty()) {
                MessageDigest.getInstance("MD5")
            } else {
                MessageDigest.getInstance(algorithm)
            }
        } catch (e: NoSuchAlgorithmException) {
            Logger.getDefaultLogger().debug(TAG, "No such algorithm: '$algorithm", e)
            // Without the fallback flag, the original NoSuchAlgorithmException is rethrown below.
            // If MD5 itself is missing, the error is wrapped in a RuntimeException.
            if (fallbackToMd5) {
                Logger.getDefaultLogger().warn(TAG, "Falling back to 'MD5")
                try {
                    return MessageDigest.getInstance("MD5")
                } catch (e2: NoSuchAlgorithmException) {
                    Logger.getDefaultLogger().error(TAG, "Default algorithm not supported: MD5")
                    throw RuntimeException(e2)
                }
            }
            throw e
        }
    }

    fun hasSha1Prefix(hash: String?): Boolean {
        // A null hash counts as not prefixed.
        return hash?.startsWith("sha1:") ?: false
    }

    fun formatSha1(bytes: ByteArray): String {
        // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP drops line breaks; padding
        // is kept, so a 20-byte digest becomes 28 characters ending in one '='.
        return "sha1:${Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)}"
    }

    private const val TAG = "PhCryptoUtil"
}
