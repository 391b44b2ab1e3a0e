/*
 * Builds the about screen: when the view is ready it shows the app version and wires rows for
 * rating, legal terms, language, feedback, cache clearing and subscriptions, hiding a row and its
 * divider when its config check fails. The cache size label is computed on every resume and again
 * after a confirmed clear, both through fillCacheSize, which an atomic flag keeps from running
 * twice at once. Clearing deletes the Glide disk cache and FileManager cache on the IO dispatcher
 * inside lifecycleScope, then refreshes the size only if that coroutine is still active. The
 * subscriptions row is enabled or disabled by SubscriptionsManager state for as long as the view
 * lives.
 */
package com.evsatro.evsatro.ui.more.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.AppConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.subscriptions.SubscriptionsManager
import com.evsatro.evsatro.tool.ServiceUtil
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getDirSize
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.utils.RequestState
import androidx.core.view.isVisible
import com.evsatro.evsatro.ui.utils.openStore
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AboutFragment : BaseFragment() {

    override val navVisible: Boolean = false
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val stubLayoutRes: Int = R.layout.fragment_more_about

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.a_about_section)
        toolbar.findViewById<View>(R.id.toolbar_back)
            ?.setOnClickListener {
                findNavController().navigateUp()
            }
    }

    /**
     * Every lookup below uses requireView(), which throws if the view does not exist yet, so the
     * base onViewReady is called first.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // Version name
        val version =
            requireContext().packageManager.getPackageInfo(
                requireContext().packageName, 0
            ).versionName
        // versionName can be null, in which case the label shows empty text.
        requireView().findViewById<AppCompatTextView>(ViewIds.versionText).text = version

        // Rate App Btn
        requireView().findViewById<LinearLayoutCompat>(ViewIds.rateAppButton).setOnClickListener {
            val context = requireContext()
            // The store opens only when Google Play services are available; the analytics event
            // below is logged either way.
            if (ServiceUtil.isGmsAvailable(context)) {
                context.openStore()
            }
            ItemListAnalytics.logEvent("about_rateapp_click", null)
        }

        // Terms Btn
        fun isVisibleTerms(): Boolean {
            if (AppConfig.termsHidden) return false
            val urls = resources.getStringArray(R.array.terms__legalAndTerms__items__urls)
            return !urls.isNullOrEmpty()
        }
        val legalBtn = requireView().findViewById<LinearLayoutCompat>(ViewIds.legalButton)
        legalBtn.setVisible(isVisibleTerms())
        // The divider copies the button's visibility so a hidden row leaves no stray divider.
        requireView().findViewById<View>(ViewIds.legalDivider).visibility = legalBtn.visibility
        // The click listener is attached only when the row is shown.
        if (legalBtn.isVisible) {
            legalBtn.setOnClickListener {
                findNavController().navigate(R.id.fragment_legal)
                ItemListAnalytics.logEvent("about_terms_click", null)
            }
        }

        // Language Btn
        fun isVisibleChangeLanguage(): Boolean {
            return false
        }
        val changeLanguageBtn = requireView().findViewById<LinearLayoutCompat>(ViewIds.changeLanguageButton)
        changeLanguageBtn.setVisible(isVisibleChangeLanguage())
        requireView().findViewById<View>(ViewIds.changeLanguageDivider).visibility = changeLanguageBtn.visibility
        if (changeLanguageBtn.isVisible) {
            changeLanguageBtn.setOnClickListener {
                val url = AppConfig.languageUrl + getString(R.string.l_common_preferredLanguage)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
        }

        // Feedback Btn
        requireView().findViewById<LinearLayoutCompat>(ViewIds.sendFeedbackButton).setOnClickListener {
            findNavController().navigate(R.id.fragment_send_feedback)
        }

        // Clear Cache Btn
        requireView().findViewById<LinearLayoutCompat>(ViewIds.clearCacheButton).setOnClickListener {
            // Confirmation dialog: only onConfirm does work, cancelling closes it with no effect.
            DialogHelper.showYesNoDialog(
                requireActivity(),
                getString(R.string.l_settings_clearCacheConfirmation),
                null,
                R.string.a_common_clear,
                R.string.a_common_cancel,
                object : DialogHelper.DialogCallback {
                    override fun onConfirm() {
                        // Logged before clearing starts, so the event is recorded even if clearing
                        // then fails.
                        ItemListAnalytics.logEvent("about_clearcache_click", null)
                        // lifecycleScope cancels this coroutine when the fragment is destroyed.
                        lifecycleScope.launch {
                            try {
                                // Both deletions are disk work and run off the main thread;
                                // Glide's clearDiskCache must not run on the main thread.
                                withContext(Dispatchers.IO) {
                                    Glide.get(App.getInstance()).clearDiskCache()
                                    FileManager.instance.deleteCacheAndOfflineFiles()
                                }
                                // Skips the refresh if the coroutine was cancelled while the
                                // deletions ran.
                                if (isActive) fillCacheSize()
                            } catch (e: Throwable) {
                                Logger.getDefaultLogger()
                                    .error(tag, "clear cache error:", e)
                            }
                        }
                    }

                    override fun onCancel() {}
                },
                true
            )
        }

        //Subscriptions
        fun isVisibleManageSubscriptions(): Boolean {
            return AppConfig.subscriptionsEnabled
        }
        val subscriptionsBtn = requireView().findViewById<LinearLayoutCompat>(ViewIds.subscriptionsButton)
        subscriptionsBtn.setVisible(isVisibleManageSubscriptions())
        requireView().findViewById<View>(ViewIds.subscriptionsDivider).visibility = subscriptionsBtn.visibility
        if (subscriptionsBtn.isVisible) {
            // Observing with viewLifecycleOwner removes the observer when the view is destroyed;
            // the row is clickable only while the state is INACTIVE, which blocks repeat clicks
            // while a request runs.
            SubscriptionsManager.state.asLiveData().observe(viewLifecycleOwner) {
                subscriptionsBtn.isEnabled = it == RequestState.INACTIVE
            }
            subscriptionsBtn.setOnClickListener {
                SubscriptionsManager.release()
            }
        }
    }

    /**
     * Recomputes the size each time the screen returns to the foreground, so changes made
     * elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            fillCacheSize()
        }
    }

    /**
     * Set while fillCacheSize is running; shared by the resume and clear-cache paths.
     */
    private val cacheSizeInProgress = AtomicBoolean(false)

    /**
     * Runs on the caller's dispatcher and adds the app cache directory size to FileManager's cache
     * size, e.g. 3 MB plus 2 MB shows as the formatted 5 MB.
     */
    private suspend fun fillCacheSize() {
        // If a computation is already running this call returns at once; it is dropped, not
        // queued.
        if (!cacheSizeInProgress.compareAndSet(false, true)) return
        var size = appContext.cacheDir.getDirSize()
        size += FileManager.cacheManager.getCacheSize()

        // view is null once the view is destroyed, and then the label update is skipped.
        view?.findViewById<AppCompatTextView>(ViewIds.cacheSizeText)?.text = formatByteCount(size)

        cacheSizeInProgress.set(false)
    }
}
