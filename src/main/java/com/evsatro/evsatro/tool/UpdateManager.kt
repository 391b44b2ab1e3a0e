/*
 * Checks the installed app version against a minimum and a recommended version kept in
 * preferences, and calls a hard-lock or soft-lock callback on the main thread when the app is
 * older. checkForUpdate runs on the IO dispatcher: it checks the stored values, fetches fresh ones
 * from the backend, then checks again. This lets a lock from cached values fire before the network
 * answers. The hard flag is cleared on each call, but nothing here clears the soft flag.
 */
package com.evsatro.evsatro.tool

import com.BackendConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import com.google.gson.annotations.SerializedName
import io.github.g00fy2.versioncompare.Version
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import kotlin.coroutines.coroutineContext

object UpdateManager {
    /**
     * Parsed once per process from the package's versionName.
     */
    private val appVersion: Version by lazy {
        Version(
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        )
    }

    var isHardLocked = false
        private set

    /**
     * Never reset, so the soft callback fires at most once per process.
     */
    private var softLocked = false

    /**
     * Built on first use from the shared client, with BASIC logging of each request and response
     * line sent to logInfo.
     */
    private val updateRestApi: UpdateManager.UpdateApi by lazy {
        val clientBuilder = CloudApiClient.getClient().newBuilder()
        val logging = HttpLoggingInterceptor {
            logInfo("UpdateManager", it)
        }
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
        clientBuilder.addInterceptor(logging)
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(BackendConfig.getServerUrl())
            .client(clientBuilder.build())
            .build()
            .create(UpdateManager.UpdateApi::class.java)
    }

    /**
     * Kept in PreferencesStore, so the last fetched minimum survives restarts and drives the first
     * check before any fetch.
     */
    private var hardLockVersion: String?
        get() = PreferencesStore.blockVersion
        set(value) {
            PreferencesStore.blockVersion = value
        }

    private var softLockVersion: String?
        get() = PreferencesStore.actualVersion
        set(value) {
            PreferencesStore.actualVersion = value
        }

    /**
     * A null callback means that lock is not applied and its flag stays unset.
     */
    suspend fun checkForUpdate(hardLockCallback: (() -> Unit)?, softLockCallback: (() -> Unit)?) {
        withContext(Dispatchers.IO) {
            isHardLocked = false
            checkVersions(hardLockCallback, softLockCallback)
            fetchActualAndBlockVersions()
            checkVersions(hardLockCallback, softLockCallback)
        }
    }

    private suspend fun checkVersions(hardLockAction: (() -> Unit)?, softLockAction: (() -> Unit)?) {
        // A cancelled caller gets no callbacks.
        if (!coroutineContext.isActive) return
        // Example: app 1.2.0 and stored minimum 1.3.0 gives isLowerThan true, so the hard lock
        // fires. A null or empty stored value disables the check.
        if (!isHardLocked && !hardLockVersion.isNullOrEmpty() && appVersion.isLowerThan(hardLockVersion)) {
            // Returning here also skips the soft check for this pass.
            if (hardLockAction == null) return
            logInfo("UpdateManager", "Hard lock invoked")
            isHardLocked = true
            return withContext(Dispatchers.Main) { hardLockAction() }
        }

        if (!softLocked && !softLockVersion.isNullOrEmpty() && appVersion.isLowerThan(softLockVersion)) {
            if (softLockAction == null) return
            logInfo("UpdateManager", "Soft lock invoked")
            softLocked = true
            return withContext(Dispatchers.Main) { softLockAction() }
        }

        when {
            isHardLocked -> logInfo("UpdateManager", "Hard lock is already invoked")
            softLocked -> logInfo("UpdateManager", "Soft lock is already invoked")
            else -> logInfo(
                "UpdateManager",
                "local: ${appVersion.originalString} hard: $hardLockVersion, soft: $softLockVersion"
            )
        }
    }

    private suspend fun fetchActualAndBlockVersions() {
        try {
            val resp = updateRestApi.getClientVersion()
            // Overwrites the stored values, so the second checkVersions call compares against the
            // server's answer.
            softLockVersion = resp.currentVersion
            hardLockVersion = resp.minimalVersion
        } catch (t: Throwable) {
            // The failure is passed on with handle = true and not rethrown. The old stored values
            // stay, so the second check repeats the first one's result.
            App.getInstance().onOperationFailed(t, "fetchActualAndBlockVersions", handle = true)
        }
    }

    private interface UpdateApi {
        @GET("/api/2/soft/clients/android-client")
        suspend fun getClientVersion(): VersionResp
    }

    /**
     * Only currentVersion and minimalVersion are read.
     */
    private data class VersionResp(
        @SerializedName("id") val id: String,
        @SerializedName("created") val createdAt: String,
        @SerializedName("updated") val updatedAt: String,
        @SerializedName("type") val type: String,
        @SerializedName("current_version") val currentVersion: String,
        @SerializedName("download_link") val downloadLink: String,
        @SerializedName("minimal_version") val minimalVersion: String
    )
}
