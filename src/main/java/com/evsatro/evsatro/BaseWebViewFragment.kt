/*
 * Hosts a JavaScript-enabled WebView in a layout that also holds a no-connection text and a
 * loading layout, and shows one of the three according to a three-value state. onViewReady
 * installs a WebViewClient whose error callbacks check connectivity and drop to NO_CONNECTION, and
 * whose page-finished callback moves LOADING to LOADED. applyUiState queues all view changes on
 * the UI thread. Entering LOADING loads getUrl(), and entering NO_CONNECTION stops loading and
 * watches connectivity so it can retry. Subclasses supply the URL and may supply handlers that the
 * client consults first.
 */
package com.evsatro.evsatro

import android.net.http.SslError
import android.os.Build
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
import androidx.lifecycle.Observer
import com.evsatro.evsatro.R.ViewIds
import com.evsatro.evsatro.tool.ConnectionChecker
import com.evsatro.evsatro.tool.UiThread
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.utils.FragmentUtils
import com.evsatro.evsatro.ui.utils.ViewUtils
import com.evsatro.logging.Logger
import com.vestel.cloud.R

abstract class BaseWebViewFragment : BaseFragment() {

    companion object

    private val layoutId = R.layout.webview_base_layout

    private val utils: FragmentUtils by lazy { FragmentUtils() }

    /**
     * Starts as NO_CONNECTION, so the first applyUiState(LOADING) counts as a change and loads the
     * URL. The client callbacks read this field to decide transitions.
     */
    private var uiState = UiState.NO_CONNECTION

    private enum class UiState {
        LOADED, LOADING, NO_CONNECTION
    }

    override fun getLayoutId(): Int = layoutId

    /**
     * Empty by default. applyUiState passes it unchanged to loadUrl when entering LOADING.
     */
    protected open fun getUrl(): String = ""

    /**
     * When this returns false, the client is still installed but no state is applied, so nothing
     * loads and visibility stays as the layout defines it.
     */
    protected open fun isWebViewEnabled(): Boolean = true

    /**
     * Each getter returns a handler that is null by default. A non-null handler is asked first by
     * the matching client callback, and super is used otherwise.
     */
    protected open fun getShouldOverrideUrlHandler() = shouldOverrideUrlHandler
    protected open fun getSslErrorHandler() = sslErrorHandler
    protected open fun getPageFinishedHandler() = pageFinishedHandler

    private var shouldOverrideUrlHandler: ((WebView?, String?) -> Boolean)? = null
    private var sslErrorHandler: ((WebView?, SslErrorHandler?, SslError?) -> Boolean)? = null
    private var pageFinishedHandler: ((WebView?, String?) -> Unit)? = null

    /**
     * Work is posted through UiThread.post, so a call from any callback is queued rather than
     * applied inline. Exactly one of the three views ends up visible for each state.
     */
    private fun applyUiState(state: UiState) {
        UiThread.post(Runnable {
            prefValue("UiState: $state")
            val webView = view?.findViewById<WebView?>(ViewIds.webView)
            webView?.let { ViewUtils.setVisible(it, state == UiState.LOADED) }
            val txtView = view?.findViewById<AppCompatTextView?>(ViewIds.noConnectionText)
            txtView?.let { ViewUtils.setVisible(it, state == UiState.NO_CONNECTION) }
            val loadView = view?.findViewById<LinearLayoutCompat?>(ViewIds.loadingLayout)
            loadView?.let { ViewUtils.setVisible(it, state == UiState.LOADING) }

            // A load starts only on a transition into LOADING. For example, NO_CONNECTION to
            // LOADING loads the page, while LOADING to LOADING only refreshes visibility.
            if (uiState != state && state == UiState.LOADING) {
                webView?.loadUrl(getUrl())
            }
            // Assigned after the comparison above, so that check sees the previous state.
            uiState = state

            if (uiState == UiState.NO_CONNECTION) {
                val webViewDupl = view?.findViewById<WebView?>(ViewIds.webView)
                webViewDupl?.stopLoading()
                // reload the page once the connection is back
                utils.observe(p(), Observer<Boolean> { connected ->
                    Logger.getInstance().info(
                            getLogTag(),
                            if (connected) "connected" else "disconnected"
                    )
                    // The uiState check keeps a late event from reloading once another path has
                    // left NO_CONNECTION. The observers are removed after the first reconnect.
                    if (connected && uiState == UiState.NO_CONNECTION) {
                        applyUiState(UiState.LOADING)
                        utils.removeObservers(p())
                    }
                })
            }
        })
    }

    @Suppress("DEPRECATION")
    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)

        // requireView throws if the fragment has no view. The WebView is looked up again here
        // rather than taken from the view parameter.
        val webView = requireView().findViewById<WebView>(ViewIds.webView)
        val settings = webView.settings

        settings.javaScriptEnabled = true

        requireView().findViewById<WebView>(ViewIds.webView).webViewClient = object : WebViewClient() {

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                prefCount("WebViewClient: onReceivedHttpError")
                checkNetworkAndSetState()
            }

            override fun onReceivedSslError(
                    view: WebView?, handler: SslErrorHandler?, error: SslError?
            ) {
                prefCount("WebViewClient: onReceivedSslError")
                // A handler returning true means the subclass dealt with the error, so super is
                // skipped. A false result or no handler falls back to super, whose default cancels
                // the load.
                getSslErrorHandler()?.let {
                    if (!it(view, handler, error)) {
                        super.onReceivedSslError(view, handler, error)
                    }
                } ?: super.onReceivedSslError(view, handler, error)
                // Runs whatever the handler decided.
                checkNetworkAndSetState()
            }

            override fun onReceivedError(
                    view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                prefCount(
                        "WebViewClient: onReceivedError failingUrl=$failingUrl description=$description errorCode=$errorCode"
                )
                // checkNetworkAndSetState acts only when offline, so an error while connected
                // leaves the state, and the loading layout, unchanged.
                checkNetworkAndSetState()
            }

            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, rerr: WebResourceError?) {
                super.onReceivedError(view, req, rerr)
                prefCount("WebViewClient: onReceivedError ${if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) "description = ${rerr?.description} errorCode=${rerr?.errorCode}" else ""}")
                // The description and code are logged only on API 23 and above.
                checkNetworkAndSetState()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                getPageFinishedHandler()?.let { it(view, url) }
                // Falls back to -1 when view is null, which the check below treats as complete.
                val loadProgress = view?.let { it.progress } ?: -1
                prefValue("WebViewClient: onPageFinished progress=$loadProgress")
                // Only LOADING can move to LOADED. For example, a finish reported at progress 80
                // is ignored, and the state waits for a later finish at 100.
                if (uiState == UiState.LOADING && (loadProgress < 0 || loadProgress == 100)) {
                    applyUiState(UiState.LOADED)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, webResourceRequest: WebResourceRequest?): Boolean {
                prefValue("WebViewClient: shouldOverrideUrlLoading WebResourceRequest:$webResourceRequest")
                return super.shouldOverrideUrlLoading(view, webResourceRequest)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                prefValue("WebViewClient: shouldOverrideUrlLoading(url=$url)")
                // The handler's result is returned unchanged. super is reached only when no
                // handler is set.
                getShouldOverrideUrlHandler()?.let { it(view, url)?.let { return it } }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
                super.onFormResubmission(view, dontResend, resend)
                prefValue("WebViewClient: onFormResubmission: url=$resend")
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                prefValue("WebViewClient: onLoadResource: url=$url")
            }
        }

        if (isWebViewEnabled()) {
            applyUiState(if (ConnectionChecker.isConnected()) UiState.LOADING else UiState.NO_CONNECTION)
        }
    }

    /**
     * Acts only when offline and not already in NO_CONNECTION, so repeated errors do not stop
     * loading again or register more observers.
     */
    private fun checkNetworkAndSetState() {
        if (!ConnectionChecker.isConnected() && uiState != UiState.NO_CONNECTION) {
            applyUiState(UiState.NO_CONNECTION)
        }
    }

    /**
     * Logs at info level and returns the logger's result.
     */
    private fun prefValue(msg: String): Int {
        return Logger.getInstance().info(getLogTag(), msg)
    }

    /**
     * Logs at error level. It is used for the client's error callbacks.
     */
    private fun prefCount(msg: String): Int {
        return Logger.getInstance().error(getLogTag(), msg)
    }
}
