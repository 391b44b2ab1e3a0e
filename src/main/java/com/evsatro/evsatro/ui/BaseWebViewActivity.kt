/*
 * Hosts one WebView and switches between the page, a loading layout and a no-connection text
 * through a three-state UI machine. Every assignment to uiState runs on the UI thread and updates
 * visibility. Entering LOADING starts a load of requestPinIfNeeded(). Entering NO_CONNECTION stops
 * loading and watches connectivity, moving back to LOADING once the network returns. WebViewClient
 * callbacks drive the transitions: a finished page at full progress gives LOADED, and every error
 * path goes through checkConnectivity. Subclasses hook in through autoLoad, requestPinIfNeeded and
 * the three open handler getters.
 */
package com.evsatro.evsatro.ui

import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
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
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.ui.utils.ConnectivityLiveData
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import javax.net.ssl.SSLException

abstract class BaseWebViewActivity : BaseActivity() {

    private enum class UiState { LOADED, LOADING, NO_CONNECTION }

    companion object

    @get:JvmName("urlOverrideHandlerField")
    private var urlOverrideHandler: ((WebView?, String?) -> Boolean?)? = null
    /**
     * These handlers are never assigned in this class, so they stay null and only overrides of the
     * open getters below can supply behaviour.
     */
    private var sslErrorHandler: ((WebView?, SslErrorHandler?, SslError?) -> Boolean?)? = null
    private var pageFinishedHandler: ((WebView?, url: String?) -> Unit)? = null
    /**
     * Lazy, so the connectivity source is built the first time NO_CONNECTION is entered.
     */
    private val connectivityLiveData by lazy { ConnectivityLiveData() }

    private val url: String = ""
    /**
     * When false, onCreate leaves uiState untouched and no load starts there.
     */
    protected open val autoLoad: Boolean = true

    // Applied on the UI thread; the stored value changes only there
    private var uiState = UiState.NO_CONNECTION
        set(value) {
            // The backing field changes inside this block, so reading uiState right after an
            // off-thread assignment can still return the old state.
            runOnUiThread {
                logInfo("WebViewActivity", "UiState: $value")
                findViewById<WebView>(ViewIds.Id.webView)?.setVisible(value == UiState.LOADED)
                findViewById<AppCompatTextView>(ViewIds.Id.noConnectionText)?.setVisible(value == UiState.NO_CONNECTION)
                findViewById<LinearLayoutCompat>(ViewIds.Id.loadingLayout)?.setVisible(value == UiState.LOADING)
                // The field is compared before it is updated, so a load starts only on entry into
                // LOADING. For example, NO_CONNECTION to LOADING loads once, while LOADING to
                // LOADING does not reload. The initial NO_CONNECTION lets onCreate's LOADING
                // trigger the first load.
                if (field != value && value == UiState.LOADING)
                    findViewById<WebView>(ViewIds.Id.webView)?.loadUrl(requestPinIfNeeded())
                field = value
                if (value == UiState.NO_CONNECTION) {
                    findViewById<WebView>(ViewIds.Id.webView)?.stopLoading()
                    // The observer is bound to this activity's lifecycle, and each entry into
                    // NO_CONNECTION registers another one.
                    connectivityLiveData.observe(this, { connected ->
                        Logger.getDefaultLogger()
                            .verbose("WebViewActivity", if (!connected) "disconnected" else "connected")
                        // Re-checks the state because another path may already have left
                        // NO_CONNECTION; removeObservers then drops every observer registered on
                        // this activity.
                        if (connected && uiState == UiState.NO_CONNECTION) {
                            uiState = UiState.LOADING
                            connectivityLiveData.removeObservers(this)
                        }
                    })
                }
            }
        }

    /**
     * Supplies the URL loaded on each entry into LOADING; subclasses override it to add to or
     * replace the URL.
     */
    protected open fun requestPinIfNeeded(): String = url

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_base_layout)
        val webViewCallback = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                getPageFinishedHandler()?.invoke(view, url)
                // A null view gives -1, which counts the same as a finished page in the check
                // below.
                val progress = view?.progress ?: -1
                logInfo("WebViewActivity", "WebViewClient: onPageFinished progress=$progress")
                // Only a LOADING page becomes LOADED here, and only when progress is 100. For
                // example, a finish at progress 80 keeps the loading layout shown.
                if (uiState == UiState.LOADING &&
                    (progress < 0 || progress == 100)
                ) {
                    uiState = UiState.LOADED
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                logInfo("WebViewActivity", "WebViewClient: shouldOverrideUrlLoading WebResourceRequest:$request")
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                logInfo("WebViewActivity", "WebViewClient: shouldOverrideUrlLoading(url=$url)")
                // A null from the handler falls back to the default WebViewClient decision; true
                // or false is returned as is.
                var result = getUrlOverrideHandler()?.invoke(view, url)
                if (result == null) result = super.shouldOverrideUrlLoading(view, url)
                return result
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // The WebResourceError getters need API 23 (M), so older devices log no
                // description or code.
                logError("WebViewActivity", "WebViewClient: onReceivedError " +
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            "description = ${error?.description} errorCode=${error?.errorCode}" else ""))
                checkConnectivity()
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                logError("WebViewActivity", "WebViewClient: onReceivedError " +
                        "failingUrl=$failingUrl description=$description errorCode=$errorCode")
                checkConnectivity()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                logError("WebViewActivity", "WebViewClient: onReceivedHttpError")
                checkConnectivity()
            }

            override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
                super.onFormResubmission(view, dontResend, resend)
                logInfo("WebViewActivity", "WebViewClient: onFormResubmission: url=$resend")
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                logInfo("WebViewActivity", "WebViewClient: onLoadResource: url=$url")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The SSL failure is reported before the handler is asked, whatever the handler
                // decides.
                App.getInstance().onOperationFailed(SSLException(error.toString()),
                    "WebViewClient: onReceivedSslError"
                )
                val result = getSslErrorHandler()?.invoke(view, handler, error)
                // Only an explicit true counts as handled; null or false reaches the default
                // implementation, which cancels the load.
                if (result != true) super.onReceivedSslError(view, handler, error)
                checkConnectivity()
            }
        }
        findViewById<WebView>(ViewIds.Id.webView).apply {
            webViewClient = webViewCallback
        }
        if (autoLoad) {
            // The first state follows the network check, and LOADING makes the setter issue the
            // first loadUrl.
            uiState = if (CloudApiClient.isNetworkAvailable()) UiState.LOADING else UiState.NO_CONNECTION
        }
    }

    /**
     * With a network, any error still shows the WebView as LOADED with whatever content it holds.
     * Without one, the state moves to NO_CONNECTION. The guard stops a repeated error from
     * stopping the load again and registering another observer.
     */
    private fun checkConnectivity() {
        if (!CloudApiClient.isNetworkAvailable()) {
            if (uiState != UiState.NO_CONNECTION) uiState = UiState.NO_CONNECTION
        } else
            uiState = UiState.LOADED
    }

    protected open fun getUrlOverrideHandler(): ((WebView?, String?) -> Boolean?)? = urlOverrideHandler

    protected open fun getSslErrorHandler(): ((WebView?, SslErrorHandler?, SslError?) -> Boolean?)? = sslErrorHandler

    protected open fun getPageFinishedHandler(): ((WebView?, url: String?) -> Unit)? = pageFinishedHandler

}
