/*
 * Keeps the current user's info in PhotoManager prefs and mirrors each change into a
 * BehaviorSubject seeded with the stored value. refreshUser fetches from the backend at most once
 * per 5 seconds, and updateQuota writes quota figures locally and also restarts that 5-second
 * window. All public methods are @Synchronized on the instance, so refreshes, quota updates and
 * reads never interleave.
 */
package com.evsatro.cloudikephotos.core.user

import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.UserItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.UserDto
import com.evsatro.cloudikephotos.remote.dto.toUserItem
import com.evsatro.logging.Logger
import io.reactivex.subjects.BehaviorSubject
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.atomic.AtomicLong

class UserManager {

    /**
     * Kept as a Lazy so the HTTP client is built on the first refresh, not when the manager is
     * created.
     */
    private val serviceLazy = lazy { createClient() }
    private val evsatroService by serviceLazy

    private val userSubject: BehaviorSubject<UserDto> = BehaviorSubject.createDefault(
        PhotoManager.getPrefs(false).userInfo
    )

    /**
     * Starts at 0, so the first refresh is never skipped.
     */
    private val lastRefreshMillis = AtomicLong(0)

    @Synchronized
    fun refreshUser() {
        // skip refreshes within 5 seconds of the previous one
        if (lastRefreshMillis.get() + 5000 > System.currentTimeMillis()) return

        var userInfo: UserDto? = null
        try {
            userInfo = evsatroService.getUser(
                PhotoManager.token,
                PhotoManager.getUserOrFamilyId(false)
            ).withRetry()
                .mapRestErrors().awaitResult()
        } catch (e: UnauthorizedException) {
            // Unauthorized errors reach the caller; every other failure is only logged below.
            throw e
        } catch (e: Exception) {
            // On failure userInfo stays null, so prefs, the timestamp and the subject are left
            // unchanged, and the next call may retry at once.
            Logger.getDefaultLogger().warn(TAG, "Error reading user info from backend", e)
        }
        userInfo?.let {
            PhotoManager.getPrefs(false).userInfo = it
            // The timestamp advances only on success, so only successful fetches start the
            // 5-second window.
            lastRefreshMillis.set(System.currentTimeMillis())
            userSubject.onNext(it)
        }
    }

    @Synchronized
    fun updateQuota(quotaSize: Long, storageSize: Long) {
        val prefs = PhotoManager.getPrefs(false)
        // copy keeps every other user field and replaces just the two sizes.
        val userInfo = prefs.userInfo.copy(
            quotaSize = quotaSize,
            storageSize = storageSize
        )
        prefs.userInfo = userInfo
        // Counts as a refresh, so refreshUser is skipped for the next 5 seconds.
        lastRefreshMillis.set(System.currentTimeMillis())
        userSubject.onNext(userInfo)
    }

    @Synchronized
    fun getUserItem(): UserItem {
        val prefs = PhotoManager.getPrefs(false)
        return prefs.userInfo.toUserItem()
    }

    /**
     * Builds a separate client whose HttpLoggingInterceptor at BASIC level sends request and
     * response summary lines to logHttp.
     */
    private fun createClient(): PhotosApi {
        return PhotoManager.createHttpClientBuilder()
            .addInterceptor(HttpLoggingInterceptor { logHttp(it) }
                .setLevel(HttpLoggingInterceptor.Level.BASIC))
            .build()
            .let {
                PhotoManager.createRetrofitBuilder()
                    .client(it)
                    .build()
            }
            .create(PhotosApi::class.java)
    }

    private fun logHttp(s: String) {
        Logger.getDefaultLogger().debug(TAG, s)
    }

    companion object {
        private const val TAG = "PhUserMgr"
    }
}
