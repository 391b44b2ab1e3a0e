/*
 * Hosts a WebView whose visibility is driven by a three-state machine: loading layout,
 * no-connection text, or the web page itself. All state changes go through dispatchUiState, which
 * applies them on the main thread. When shouldLoadOnStart is set, onViewReady picks LOADING or
 * NO_CONNECTION from network availability. Entering LOADING from another state loads the url
 * returned by readProgressDialog, and onPageFinished moves LOADING to LOADED. Load errors pass
 * through computeConnectionState, and NO_CONNECTION stops loading and observes connectivity until
 * a reconnect dispatches LOADING again. Subclasses customise url overriding, SSL errors and
 * page-finished handling through the open hooks.
 */
package com.evsatro.evsatro.ui

import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.MiscUtils.runOnMainThread
import com.evsatro.evsatro.tool.syncTokenCookie
import com.evsatro.evsatro.ui.utils.ConnectivityLiveData
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import javax.net.ssl.SSLException

@SuppressWarnings("WeakerAccess")
abstract class BaseWebViewFragment : BaseFragment() {
    override val stubLayoutRes: Int = R.layout.webview_base_layout

    private enum class UiState {
        LOADED, LOADING, NO_CONNECTION
    }

    /**
     * Starts as NO_CONNECTION so that the first dispatch of LOADING counts as a change and
     * triggers loadUrl in applyUiState.
     */
    private var uiState = UiState.NO_CONNECTION

    /**
     * Created on first use, which is the first NO_CONNECTION state applied.
     */
    private val connectivity: ConnectivityLiveData by lazy { ConnectivityLiveData() }

    /**
     * Override this method to provide the url loaded into the web view
     */
    protected open fun readProgressDialog() = ""

    /**
     * Override this to prepare the web view with syncTokenCookie before each page load
     */
    protected open val clearCacheOnLoad = false

    /**
     * When false, onViewReady dispatches no initial state, so the fragment loads no page on its
     * own.
     */
    protected open val shouldLoadOnStart = true

    /**
     * Consulted only by the url-string overload of shouldOverrideUrlLoading; a null hook falls
     * back to the default result.
     */
    protected open fun getUrlOverrideHandler(): ((WebView?, String?) -> Boolean)? = null

    /**
     * A true result skips the default WebViewClient handling; null or false lets it run.
     */
    protected open fun getSslErrorHandler(): ((WebView?, SslErrorHandler?, SslError?) -> Boolean)? = null

    /**
     * Invoked on every onPageFinished, before the progress check and whatever the current state.
     */
    protected open fun getPageFinishedListener(): ((WebView?, String?) -> Unit)? = null

    /**
     * Any load error leaves LOADING. It becomes NO_CONNECTION whenever the network is down; every
     * other case becomes LOADED.
     */
    private fun computeConnectionState() {
        dispatchUiState(
            if (!CloudApiClient.isNetworkAvailable()) UiState.NO_CONNECTION
            else UiState.LOADED
        )
    }

    /**
     * Routes every state change through the main thread, because applyUiState touches views.
     */
    private fun dispatchUiState(newValue: UiState) {
        runOnMainThread { applyUiState(newValue) }
    }

    private fun applyUiState(state: UiState) {
        queryCode("UiState: $state")
        // Exactly one of the three views is visible for any state.
        view?.findViewById<WebView>(ViewIds.webView)?.let { it.setVisible(state == UiState.LOADED) }
        view?.findViewById<AppCompatTextView>(ViewIds.noConnectionText)?.let {
            it.setVisible(state == UiState.NO_CONNECTION)
        }
        view?.findViewById<LinearLayoutCompat>(ViewIds.loadingLayout)?.let {
            it.setVisible(state == UiState.LOADING)
        }
        // Only a transition into LOADING loads the page, so dispatching LOADING while already
        // LOADING does nothing.
        if (uiState != state && state == UiState.LOADING) {
            // Runs before loadUrl, with the same url that is about to be loaded.
            if(clearCacheOnLoad) {
                syncTokenCookie(view!!.findViewById(ViewIds.webView), readProgressDialog())
            }
            view?.findViewById<WebView>(ViewIds.webView)?.loadUrl(this.readProgressDialog())
        }
        // Assigned after the check above, which needs the previous state.
        uiState = state
        if (state == UiState.NO_CONNECTION) {
            view?.findViewById<WebView>(ViewIds.webView)?.stopLoading()
            // Each NO_CONNECTION applied adds an observer, and onConnectivityChanged removes all
            // of them at once on reconnect.
            connectivity.observe(viewLifecycleOwner) { onConnectivityChanged(it) }
        }
    }

    private fun onConnectivityChanged(connected: Boolean) {
        Logger.getDefaultLogger().verbose(
            tag,
            if (connected) "connected" else "disconnected"
        )
        // Ignores connectivity changes unless currently NO_CONNECTION. Dispatching LOADING then
        // reloads, because the previous state differs.
        if (connected && uiState == UiState.NO_CONNECTION) {
            dispatchUiState(UiState.LOADING)
            connectivity.removeObservers(viewLifecycleOwner)
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // JavaScript and DOM storage are switched on before the client is set and before any load
        // is dispatched.
        this.view!!.findViewById<WebView>(ViewIds.webView).settings.javaScriptEnabled = true
        this.view!!.findViewById<WebView>(ViewIds.webView).settings.domStorageEnabled = true

        this.view!!.findViewById<WebView>(ViewIds.webView).webViewClient = object : WebViewClient() {

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                queryValue("WebViewClient: onReceivedError description = " + error?.description + " errorCode=" + error?.errorCode)
                // This overload also reports subresource failures, so a failed resource can end
                // LOADING early and show the WebView as LOADED.
                computeConnectionState()
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                queryValue(
                    "WebViewClient: onReceivedError failingUrl="
                            + failingUrl + " description=" + description
                            + " errorCode=" + errorCode
                )
                computeConnectionState()
            }

            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?
            ) {
                App.getInstance().onOperationFailed(
                    SSLException(error.toString()),
                    "WebViewClient: onReceivedSslError"
                )
                // Only an explicit true from the subclass hook bypasses the default handling.
                if (getSslErrorHandler()?.invoke(view, handler, error) != true) {
                    super.onReceivedSslError(view, handler, error)
                }
                // Called after every SSL error, whether or not the hook handled it.
                computeConnectionState()
            }

            override fun onReceivedHttpError(
                view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                queryValue("WebViewClient: onReceivedHttpError")
                computeConnectionState()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                getPageFinishedListener()?.invoke(view, url)
                // Uses -1 when the view is null, and that counts as finished. A progress of 80
                // keeps LOADING until a later call reports 100.
                val progress = view?.progress ?: -1
                queryCode("WebViewClient: onPageFinished progress=$progress")
                if (uiState == UiState.LOADING && (progress < 0 || progress == 100))
                    dispatchUiState(UiState.LOADED)
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                queryCode("WebViewClient: shouldOverrideUrlLoading WebResourceRequest:$request")
                // Returns the default result only; the url override hook is not consulted here.
                val ret = super.shouldOverrideUrlLoading(webView, request)
                return ret
            }

            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                queryCode("WebViewClient: shouldOverrideUrlLoading(url=$url)")
                // A non-null hook's result decides; otherwise the default decides.
                val ret = getUrlOverrideHandler()?.invoke(webView, url) ?: super.shouldOverrideUrlLoading(webView, url)
                return ret
            }

            override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
                super.onFormResubmission(view, dontResend, resend)
                queryCode("WebViewClient: onFormResubmission: url=$resend")
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                queryCode("WebViewClient: onLoadResource: url=$url")
            }
        }
        // Without a network the page is not loaded yet; the connectivity observer starts the load
        // later.
        if (shouldLoadOnStart) {
            dispatchUiState(
                if (CloudApiClient.isNetworkAvailable()) UiState.LOADING else UiState.NO_CONNECTION
            )
        }
    }

    /**
     * Logs at verbose level.
     */
    private fun queryCode(s: String) = Logger.getDefaultLogger().verbose(tag, s)
    /**
     * Logs at error level; used for the WebViewClient error callbacks.
     */
    private fun queryValue(s: String) = Logger.getDefaultLogger().error(tag, s)
}
