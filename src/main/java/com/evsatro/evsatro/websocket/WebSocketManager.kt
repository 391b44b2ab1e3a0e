/*
 * Keeps one OkHttp web socket to the backend's subscribe endpoint open only while the manager is
 * initialized and at least one activity is started. The activity start and stop callbacks keep a
 * count of started activities, and initialize or uninitialize gate whether that count may open or
 * close the socket. Each connect also subscribes to network-state changes so that a socket cleared
 * by a failure is reopened once the network returns. On open, a subscribe message with the auth
 * token and the last disconnect time is sent, and incoming text is passed to MessageDispatcher.
 * Disconnect times are kept both in memory and in PreferencesStore.
 */
package com.evsatro.evsatro.websocket

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.AppConfig
import com.BackendConfig
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.cache.NetworkStateReceiver
import io.reactivex.disposables.Disposable
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor

object WebSocketManager : WebSocketListener(), Application.ActivityLifecycleCallbacks {

    private const val LOG_TAG = "WebSocketMgr"

    @Volatile
    private var initialized = false
    private var foregroundCount = 0
    @Volatile
    private var webSocket: WebSocket? = null
    private var lastDisconnectTime = 0L

    // Swaps the backend scheme for the web-socket one
    private val url by lazy {
        BackendConfig.getServerUrl().replaceBefore("://", if (AppConfig.isSecure) "wss" else "ws") +
                "/subscribe/"
    }

    /**
     * Derived from the shared API client with a body-level logging interceptor added; being lazy,
     * it is only built on the first connect.
     */
    private val client by lazy {
        CloudApiClient.getClient().newBuilder()
            .addInterceptor(
                HttpLoggingInterceptor { logInfo(LOG_TAG, it) }.setLevel(HttpLoggingInterceptor.Level.BODY)
            )
            .build()
    }

    private val messageHandler = MessageDispatcher()

    /**
     * Only FamilyEvent and PhotoRemovedEvent are forwarded, to different PhotosHelper handlers;
     * any other event type is dropped.
     */
    fun handleEvent(event: WebSocketEvent) {
        if (event is FamilyEvent)
            PhotosHelper.onWebSocketEvent(event)
        else if (event is PhotoRemovedEvent)
            PhotosHelper.handleAlbumWebSocketEvent(event)
    }

    /**
     * Network-state subscription made by connect; it is replaced on each connect and disposed on
     * disconnect.
     */
    private var subscription: Disposable? = null

    @Synchronized
    fun initialize() {
        logDebug(LOG_TAG, "Initializing web-socket manager")
        initialized = true
        // An activity may already have started before initialization, and onActivityStarted
        // skipped connecting then, so the connection is opened here instead.
        if (foregroundCount > 0)
            connect()
    }

    fun uninitialize() {
        logDebug(LOG_TAG, "Un-initializing web-socket manager")
        // Disconnects only if previously initialized, so repeated calls do nothing.
        if (initialized) {
            initialized = false
            disconnect()
        }
    }

    @Synchronized
    override fun onActivityStarted(activity: Activity) {
        // Connects only on the 0 to 1 transition, checked before the increment, so a second
        // started activity does not open another socket.
        if (foregroundCount == 0) {
            logInfo(LOG_TAG, "App goes to foreground")
            if (initialized)
                connect()
        }

        ++foregroundCount
    }

    @Synchronized
    override fun onActivityStopped(activity: Activity) {
        --foregroundCount

        // Only when the last started activity stops is the socket closed.
        if (foregroundCount == 0) {
            logInfo(LOG_TAG, "App goes to background")
            if (initialized)
                disconnect()
        }
    }

    private fun buildSyncMessage(): String {
        // Takes the later of the in-memory and persisted times, so a time saved before a process
        // restart is still used; with memory 0 and stored 5000, 5000 is sent.
        lastDisconnectTime = Math.max(lastDisconnectTime, PreferencesStore.wsDisconnectedAt)
        if (lastDisconnectTime == 0L)
            lastDisconnectTime = System.currentTimeMillis()

        logInfo(LOG_TAG, "Last disconnect was at $lastDisconnectTime")

        val sb = StringBuilder()

        // Subscribes to the fs, photos and family event groups.
        sb.append("{\"token\": \"${PreferencesStore.getAuthToken()}\", \"event_groups\": [\"fs\", \"photos\", \"family\"]")
        if (lastDisconnectTime != 0L)
            sb.append(", \"timestamp\": $lastDisconnectTime}")
        else
            sb.append("}")

        return sb.toString()
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        var sendMsg = buildSyncMessage()
        // The message carries the auth token, so its content is not logged
        logInfo(LOG_TAG, "onOpen sending subscribe message")
        webSocket.send(sendMsg)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        logInfo(LOG_TAG, "Message received: socket: $webSocket; message: '$text'")
        // An empty JSON array carries no events, so nothing is dispatched.
        if (text == "[]")
            return

        messageHandler.dispatch(text)
    }

    @Synchronized
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        logInfo(LOG_TAG, "onClosing socket: $webSocket; code: $code; reason: $reason")

        // A closing socket is replaced at once while the app is initialized and in the foreground.
        if (foregroundCount > 0 && initialized) {
            connect()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        logInfo(LOG_TAG, "onClosed socket: $webSocket; code: $code; reason: $reason")
        // Recorded so the next subscribe message can include when the socket went away.
        lastDisconnectTime = System.currentTimeMillis()
        PreferencesStore.wsDisconnectedAt = lastDisconnectTime
    }

    @Synchronized
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        logError(LOG_TAG, "onFailure! socket: $webSocket; response: $response", t)

        // A socket that is no longer the current one needs no further handling.
        if (this.webSocket !== webSocket)
            return
        this.webSocket = null
        lastDisconnectTime = System.currentTimeMillis()
        PreferencesStore.wsDisconnectedAt = lastDisconnectTime
        // The socket stays open only while initialized and in the foreground, so a failure after
        // uninitialize (logout) or in the background does not reconnect.
        if (initialized && foregroundCount > 0 && CloudApiClient.isNetworkAvailable())
            connect()
    }

    override fun onActivityResumed(activity: Activity) { }
    override fun onActivityPaused(activity: Activity) { }
    override fun onActivityCreated(activity: Activity, savedInstance: Bundle?) { }
    override fun onActivityDestroyed(activity: Activity) { }
    override fun onActivitySaveInstanceState(activity: Activity, savedInstance: Bundle) { }

    @Synchronized
    private fun connect() {
        logInfo(LOG_TAG, "Connecting to $url")

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", MiscUtils.getUserAgent())
            .build()
        // This object is the listener, so all socket callbacks return to the methods above.
        webSocket = client.newWebSocket(request, this)

        // Disposing the earlier subscription keeps a single network observer across reconnects.
        subscription?.dispose()
        subscription = FileManager.instance.networkStateSubject.subscribe {
            reconnectIfNeeded(it)
        }
    }

    @Synchronized
    private fun reconnectIfNeeded(networkState: NetworkStateReceiver.NetworkState) {
        // Reconnects only when no socket is current, which is the case after a handled failure or
        // after disconnect.
        if (initialized && networkState.isConnected && webSocket == null)
            connect()
    }

    @Synchronized
    fun disconnect() {
        logInfo(LOG_TAG, "Disconnecting from web socket")
        subscription?.dispose()

        if (webSocket != null) {
            // Code 1000 is the normal-closure status; clearing the field afterwards makes later
            // failures from this socket fall through the identity check in onFailure.
            webSocket?.close(1000, "App goes to background")
            lastDisconnectTime = System.currentTimeMillis()
            PreferencesStore.wsDisconnectedAt = lastDisconnectTime
            webSocket = null
        }
    }
}
