/*
 * Builds the More tab's home screen: the account name, storage usage and entry points to
 * statistics, subscription, about, notifications, settings, an optional extra-info web page, a PIN
 * setup banner and a family collection banner. onViewReady wires the views and observes the shared
 * family state and timeline summary flows. Each emission is stored in a field, and
 * updateFamilyBanner redraws the banner from both fields. Storage text is computed off the main
 * thread and applied on the main thread. onResume reloads the family state and refreshes the
 * profile before recomputing storage.
 */
package com.evsatro.evsatro.ui.more

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.AppConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.subscriptions.SubscriptionsManager
import com.evsatro.evsatro.tool.*
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.NavActivityVM
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.photos.family.FamilyEvent
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.*
import com.evsatro.evsatro.ui.utils.FileContracts.PinContract
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.vestel.cloud.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class MoreHomeFragment : MoreOpBaseFragment() {

    val showTitle = true
    override val toolbarLayoutRes = R.layout.toolbar_title_logout
    override val stubLayoutRes = R.layout.fragment_more_home

    /**
     * Seeded from the flows' current values so that the first redraw already sees the other input,
     * whichever observer fires first.
     */
    private var family = PhotosHelper.familyStateFlow0.value
    private var timelineSummary = PhotosHelper.timelineSummaryFlow0.value

    /**
     * Fetched once when the fragment is constructed; onResume refreshes this same object in place,
     * and setStorageInfo reads it after that refresh.
     */
    private val storageInfo = ConnectionManager.getUserProfile()

    /**
     * Registered at construction because activity result launchers must be registered before the
     * fragment starts. The callback undoes the navigation lock set in onPinSetupClick, then opens
     * settings only when the contract reports that a PIN was created.
     */
    private val pinLauncher = registerForActivityResult(PinContract()) { pinCreated ->
        (activity as NavActivity).setNavigationLocked(false)
        if (pinCreated) findNavController().navigate(R.id.fragment_more_settings)
    }

    companion object {
        /**
         * Screen width minus 32dp of margins. For example, a 1080px screen at density 3 loses
         * 96px, giving 984px. It is computed once, when the companion is first used.
         */
        private val bannerWidth: Int = 32.dpToPx().let { margins ->
            screenWidth.minus(margins)
        }
        /**
         * Together with bannerWidth, this sets the size requested for the family cover thumbnail.
         */
        private val bannerHeight: Int = 140.dpToPx()
    }

    private val navActivityVM: NavActivityVM by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // A screen of this tab that was asked for before the tab opened (a tapped notification).
        navActivityVM.applyPendingNavigation(findNavController())
        super.onCreate(savedInstanceState)
    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        // The safe call leaves the toolbar without a handler if its layout has no logout view.
        toolbar.findViewById<View>(R.id.toolbar_logout)?.setOnClickListener { onLogoutClick(it) }
    }

    private fun onLogoutClick(view: View) {
        // Logout runs only after confirmation, and the analytics event is logged before logout
        // starts; cancelling does nothing.
        DialogHelper.showYesNoDialog(
            requireActivity(),
            getString(R.string.l_common_logoutConfirmation),
            getString(R.string.app_name),
            R.string.a_common_logout,
            R.string.a_common_cancel,
            object : DialogHelper.DialogCallback {
                override fun onConfirm() {
                    ItemListAnalytics.logEvent("more_logout_click", null)
                    App.getInstance().logout()
                }

                override fun onCancel() {
                }
            })
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Shows the name as fetched at construction; the profile refresh in onResume does not
        // update this text.
        view.findViewById<AppCompatTextView>(ViewIds.account_name)?.text = storageInfo.name

        // Runs in the fragment's lifecycleScope, not the view's, so setStorageInfo guards every
        // view access with view?.
        lifecycleScope.launch {
            setStorageInfo()
        }

        view.findViewById<ConstraintLayout>(ViewIds.statistics_layout)
            .setOnClickListener { onStatisticsClick(it) }
        // When isTokenPresent is false, the subscription section keeps its layout default and gets
        // no click handler.
        if (isTokenPresent) {
            view.findViewById<View>(ViewIds.subscription_section).setVisible(true)
            view.findViewById<View>(ViewIds.subscription_button).setVisible(true)
            view.findViewById<LinearLayoutCompat>(ViewIds.subscription_button)
                .setOnClickListener { onSubscriptionClick(it) }
        }
        view.findViewById<LinearLayoutCompat>(ViewIds.about_button).setOnClickListener { onAboutClick(it) }
        view.findViewById<LinearLayoutCompat>(ViewIds.notifications_button)
            .setOnClickListener { onNotificationsClick(it) }
        view.findViewById<LinearLayoutCompat>(ViewIds.settings_button)
            .setOnClickListener { onSettingsClick(it) }

        // The background rounds only its bottom corners, while the picture below rounds all four,
        // each with a 16dp radius.
        view.findViewById<ShapeableImageView>(ViewIds.family_banner_background)
            .apply {
                shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                    .setBottomLeftCorner(CornerFamily.ROUNDED, 16f.dpToPxFloat())
                    .setBottomRightCorner(CornerFamily.ROUNDED, 16f.dpToPxFloat())
                    .build()
            }
        view.findViewById<ShapeableImageView>(ViewIds.family_banner_pic)
            .apply {
                shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, 16f.dpToPxFloat())
                    .setTopRightCorner(CornerFamily.ROUNDED, 16f.dpToPxFloat())
                    .setBottomLeftCorner(CornerFamily.ROUNDED, 16f.dpToPxFloat())
                    .setBottomRightCorner(CornerFamily.ROUNDED, 16f.dpToPxFloat())
                    .build()
            }
        // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
        // Each LiveData built from a StateFlow delivers the current value on subscription, so the
        // banner is drawn as soon as the view is ready.
        PhotosHelper.familyStateFlow0.asLiveData().observe(viewLifecycleOwner) { onFamilyChanged(it) }
        PhotosHelper.timelineSummaryFlow0.asLiveData()
            .observe(viewLifecycleOwner) { onSummaryChanged(it) }
        // Shown only when an extra-info URL is configured and the build is one of these two
        // flavors. The transfer build selects its own icon, title and transfer view; otherwise the
        // account variant is used.
        if (!PreferencesStore.getExtraInfoUrl().isNullOrBlank() &&
            (AppConfig.isTransferBuild || AppConfig.isIndihome)
        ) {
            view.findViewById<View>(ViewIds.extra_info_button).setVisible(true)
            view.findViewById<View>(ViewIds.extra_info_section).setVisible(true)
            view.findViewById<View>(ViewIds.extra_info_transfer_view).setVisible(AppConfig.isTransferBuild)
            view.findViewById<AppCompatImageView>(ViewIds.extra_info_icon).setImageResource(
                if (AppConfig.isTransferBuild)
                    R.drawable.ic_transfer else R.drawable.ic_indihome_account
            )
            // The same title labels the button and is passed to the web page.
            val title = getString(
                if (AppConfig.isTransferBuild)
                    R.string.a_cloudmaxTransfer_section else R.string.a_indihomeAccount_section
            )
            view.findViewById<AppCompatTextView>(ViewIds.extra_info_title).text = title
            view.findViewById<LinearLayoutCompat>(ViewIds.extra_info_button)
                .setOnClickListener { openWebPage(title, it) }
        }
        // The PIN banner is offered only while no PIN code is set
        val layout = view.findViewById<FrameLayout>(ViewIds.pin_banner)
        layout.setVisible(PreferencesStore.securityPinCode.isNullOrBlank())
        // isVisible reads back what setVisible just applied, so the click handler is attached only
        // when the banner is shown.
        if (view.findViewById<FrameLayout>(ViewIds.pin_banner).isVisible) {
            view.findViewById<FrameLayout>(ViewIds.pin_banner).setOnClickListener { onPinSetupClick(it) }
        }
    }

    private fun onStatisticsClick(view: View) {
        findNavController().navigate(R.id.fragment_more_statistic)
        ItemListAnalytics.logEvent("more_statistics_view", null)
    }

    private fun onSubscriptionClick(view: View) {
        // Hands the activity to SubscriptionsManager instead of navigating, then logs the view
        // event.
        SubscriptionsManager.attach(requireActivity())
        ItemListAnalytics.logEvent("more_subscription_view", null)
    }

    private fun onAboutClick(view: View) {
        findNavController().navigate(R.id.fragment_more_about)
        ItemListAnalytics.logEvent("about_view", null)
    }

    private fun onNotificationsClick(view: View) {
        findNavController().navigate(R.id.fragment_more_notifications)
    }

    private fun onSettingsClick(view: View) {
        findNavController().navigate(R.id.fragment_more_settings)
        ItemListAnalytics.logEvent("settings_view", null)
    }

    private fun onFamilyChanged(event: FamilyEvent) {
        // Each handler stores its input, then redraws with both the family and summary values.
        family = event
        updateFamilyBanner()
    }

    private fun onSummaryChanged(summary: TimelineSummary?) {
        timelineSummary = summary
        updateFamilyBanner()
    }

    /**
     * The URL is read again at click time. The !! relies on onViewReady having attached this
     * handler only after finding a non-blank URL. Placeholders are applied to that current value,
     * and the cookie-auth flag is passed through.
     */
    private fun openWebPage(title: String, view: View) {
        findNavController().navigate(
            R.id.fragment_web_view,
            WebViewArgs(
                applyUrlPlaceholders(PreferencesStore.getExtraInfoUrl()!!),
                PreferencesStore.isExtraInfoAuthByCookie(),
                title
            ).toBundle()
        )
    }

    private fun onPinSetupClick(view: View) {
        (activity as NavActivity).setNavigationLocked(true)
        pinLauncher.launch(PinMode.CREATE)
    }

    /**
     * Builds the quota text, wraps it in the gallery progress format with the used size, then
     * derives the usage percentage. For example, 5 GB used of a 20 GB quota gives (5 GB × 100) /
     * 20 GB = 25.0. The bar is then set to 25, and the text is wrapped again with the used-space
     * format.
     */
    private suspend fun setStorageInfo() {
        var progress = 0f
        var size = ""
        // withContext returns only after the block finishes, so the locals written here are
        // complete when the Main block reads them.
        withContext(Dispatchers.Default) {
            val totalSize = storageInfo.storageSize ?: 0L
            val quotaSize = storageInfo.quotaSize ?: 0L
            val format = resources.getString(R.string.l_common_byteCountFormatInteger)
            // With no quota, zero is formatted with the fixed unit byteUnits[2] instead of calling
            // formatByteCount.
            size = if (quotaSize == 0L)
                String.format(format, 0f, byteUnits[2])
            else
                formatByteCount(quotaSize, format)
            // A cancellation point between the two formatting steps.
            yield()
            size = appContext.getString(
                R.string.l_common_galleryProgressFormat,
                formatByteCount(totalSize),
                size
            )
            // Percentage of the quota in use; NaN or infinite when there is no quota
            progress = (totalSize * 100).toFloat() / quotaSize
        }
        // view is null once the view is destroyed, and the coroutine can outlive it, so each
        // access is null-safe and skips the update then.
        withContext(Dispatchers.Main) {
            // With zero quota, total×100 divided by 0f is Infinity, or NaN when nothing is used.
            // The bar is then left unchanged, and the text shows the sizes without a percentage.
            if (progress.isFinite() && progress >= 0) {
                view?.findViewById<ProgressBar>(ViewIds.storage_progress)?.progress = progress.toInt()
                yield()
                size = appContext.getString(R.string.l_common_usedSpaceFormat, size, progress)
            }
            view?.findViewById<AppCompatTextView>(ViewIds.storage_text)?.text = size
        }
    }

    /**
     * Chooses one of three banner states. An Idle family offers to create a collection. A non-Idle
     * family with a summary and zero items prompts to add photos. A non-Idle family with items
     * shows the count and the cover. A non-Idle family with a null summary changes nothing but
     * re-applies the layout params. Callers are observers bound to viewLifecycleOwner, and the
     * cast and !! rely on the view existing.
     */
    private fun updateFamilyBanner() {
        // Gravity is changed on this params object, which is assigned back at the end so the
        // change takes effect.
        var lp = view?.findViewById<ShapeableImageView>(ViewIds.family_banner_pic)
            ?.layoutParams as FrameLayout.LayoutParams
        if (family is FamilyEvent.Idle) {
            // No family collection yet: offer to create one
            lp.gravity = Gravity.END
            view?.findViewById<View>(ViewIds.family_banner_hint).setVisible(true)
            view!!.findViewById<ShapeableImageView>(ViewIds.family_banner_pic)
                .setImageResource(R.drawable.il_family_create)
            view!!.findViewById<AppCompatImageView>(ViewIds.family_banner_icon)
                .setImageResource(R.drawable.ic_family_create)
            view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_title)
                .setTextColor(getColor(R.color.ink_normal))
            view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_title)
                .setText(R.string.a_family_createCollection_title)
            view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_message)
                .setTextColor(getColor(R.color.ink_light))
            view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_message)
                .setText(R.string.a_family_createCollection_message)
            view!!.findViewById<ShapeableImageView>(ViewIds.family_banner_background)
                .setBackgroundResource(R.drawable.family_banner_white_gradient_bg)
            view!!.findViewById<FrameLayout>(ViewIds.family_banner)
                .setOnClickListener { onCreateFamilyClick(it) }
        } else if (timelineSummary != null) {
            // The manage icon is wired in both summary states, but not in the Idle state.
            view!!.findViewById<AppCompatImageView>(ViewIds.family_banner_icon)
                .setImageResource(R.drawable.ic_family_manage)
            view!!.findViewById<AppCompatImageView>(ViewIds.family_banner_icon)
                .setOnClickListener { onManageFamilyClick(it) }
            // Photos and videos count together. For example, 3 photos and 2 videos give 5, which
            // selects the plural message for 5.
            val count = timelineSummary!!.photoCount + timelineSummary!!.videoCount
            if (count == 0) {
                lp.gravity = Gravity.END
                view?.findViewById<View>(ViewIds.family_banner_hint).setVisible(true)
                view!!.findViewById<ShapeableImageView>(ViewIds.family_banner_pic)
                    .setImageResource(R.drawable.il_family_empty)
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_title)
                    .setTextColor(getColor(R.color.ink_normal))
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_title)
                    .setText(R.string.a_family_addFamilyPhotos_title)
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_message)
                    .setTextColor(getColor(R.color.ink_light))
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_message)
                    .setText(getQuantityString(R.plurals.a_common_photosCount, 0))
                view!!.findViewById<ShapeableImageView>(ViewIds.family_banner_background)
                    .setBackgroundResource(R.drawable.family_banner_white_gradient_bg)
                view!!.findViewById<FrameLayout>(ViewIds.family_banner)
                    .setOnClickListener { onAddFamilyPhotosClick(it) }
            } else {
                // Centred picture with white text on a dark gradient, in contrast to the other two
                // states, which use an end-aligned picture and dark text on a white gradient.
                lp.gravity = Gravity.CENTER
                view?.findViewById<View>(ViewIds.family_banner_hint).setVisible(false)
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_title)
                    .setTextColor(getColor(R.color.white))
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_title)
                    .setText(R.string.a_family_familyFotos_title)
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_message)
                    .setTextColor(getColor(R.color.white))
                view!!.findViewById<AppCompatTextView>(ViewIds.family_banner_message)
                    .setText(getQuantityString(R.plurals.a_common_photosCount, count))
                view!!.findViewById<ShapeableImageView>(ViewIds.family_banner_background)
                    .setBackgroundResource(R.drawable.family_banner_black_gradient_bg)
                view!!.findViewById<FrameLayout>(ViewIds.family_banner)
                    .setOnClickListener { onFamilyPhotosClick(it) }
                // Show the collection cover, or clear the picture when there is none
                val rb = timelineSummary!!.cover
                    ?.let { PhotosHelper.loadThumbnail(view!!.findViewById(ViewIds.family_banner_pic), it, false) }
                // The thumbnail request is sized to the banner dimensions.
                rb?.override(bannerWidth, bannerHeight)?.into(view?.findViewById<ImageView>(ViewIds.family_banner_pic)!!)
                // Clearing the picture keeps an earlier cover or illustration from staying visible
                // when the summary has no cover.
                if (rb == null) view!!.findViewById<ShapeableImageView>(ViewIds.family_banner_pic).setImageDrawable(null)
            }
        }
        // Assigning layoutParams requests a new layout, which applies the gravity chosen above.
        view!!.findViewById<ShapeableImageView>(ViewIds.family_banner_pic).layoutParams = lp
    }

    private fun onCreateFamilyClick(view: View) {
        PhotosBlockingOperationHandler.load(PhotoOperation.Cancel)
    }

    /**
     * Reached from the banner icon, not the banner itself.
     */
    private fun onManageFamilyClick(view: View) {
        findNavController().navigate(R.id.fragment_manage_family)
        ItemListAnalytics.logEvent("familycloud_settings_view", null)
    }

    /**
     * Both the empty and filled states open the photos graph.
     */
    private fun onAddFamilyPhotosClick(view: View) {
        findNavController().navigate(R.id.photos_graph)
    }

    private fun onFamilyPhotosClick(view: View) {
        findNavController().navigate(R.id.photos_graph)
    }

    override fun onResume() {
        super.onResume()
        // Triggers a family reload, which the observers from onViewReady pick up and draw.
        PhotosHelper.reloadFamily()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Refresh failures are swallowed, so setStorageInfo then shows the values already
                // held. On first display this runs after the launch in onViewReady, which used the
                // values from construction.
                runCatching {
                    storageInfo.refresh()
                }
            }
            setStorageInfo()
        }
    }
}
