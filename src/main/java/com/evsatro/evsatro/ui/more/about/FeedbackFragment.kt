/*
 * Feedback form screen with an email field, a message field and a toolbar send button that is
 * enabled only while both fields pass their checks. Text listeners update the two validity flags,
 * and refreshSendState applies them to the button that onToolbarAttached found. Sending shows a
 * progress dialog and posts the feedback on the IO dispatcher. If the response carries an upload
 * URL, the app logs are zipped and uploaded there. The screen then shows a thanks toast and
 * navigates up; failures close the dialog and show an offline or general error instead.
 */
package com.evsatro.evsatro.ui.more.about

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.ActivityUtils
import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.tool.NetworkException
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.utils.isValidEmail
import com.evsatro.evsatro.ui.utils.setAfterTextChanged
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.evsatro.work.ConnectionManager
import com.vestel.cloud.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackFragment : BaseFragment() {

    /**
     * Stays null if the toolbar layout has no send view, and refreshSendState then does nothing.
     */
    private var sendButton: View? = null

    override val navVisible: Boolean? = false

    override val toolbarLayoutRes = R.layout.toolbar_title_back_send
    override val stubLayoutRes = R.layout.fragment_feedback

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
                getString(R.string.a_about_sendFeedback)

        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            findNavController().navigateUp()
        }
        sendButton = toolbar.findViewById<View>(R.id.toolbar_send)?.apply {
            setOnClickListener {
                ActivityUtils.hideKeyboardFromFocus(requireActivity())
                // Both fields are read at click time rather than cached, so the values sent are
                // the current texts.
                val message: String = view?.findViewById<FontEditText>(ViewIds.feedback_message)?.text.toString()
                val email: String = view?.findViewById<FontEditText>(ViewIds.feedback_email)?.text.toString()
                sendFeedback(email, message)
            }
        }
        // Both flags start false, so the send button begins disabled until both fields pass their
        // checks.
        refreshSendState()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        requireView().findViewById<FontEditText>(ViewIds.feedback_email).setOnFocusChangeListener { v, hasFocus ->
            val startScale = if (hasFocus) 0F else 1F
            val endScale = if (hasFocus) 1F else 0F
            val animator = ValueAnimator.ofFloat(startScale, endScale).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    // The view is looked up on every frame, so if the fragment's view is gone the
                    // update is skipped.
                    this@FeedbackFragment.view?.findViewById<View>(ViewIds.feedback_email_underline)?.scaleX = value
                }
            }
            // INVISIBLE keeps the label's space in the layout, so the fields do not shift when
            // focus moves.
            requireView().findViewById<AppCompatTextView>(ViewIds.feedback_email_label).visibility =
                    if (hasFocus) View.VISIBLE else View.INVISIBLE

            animator.duration = 250
            animator.start()
        }

        requireView().findViewById<FontEditText>(ViewIds.feedback_message).setOnFocusChangeListener { v, hasFocus ->
            val startScale = if (hasFocus) 0F else 1F
            val endScale = if (hasFocus) 1F else 0F
            val animator = ValueAnimator.ofFloat(startScale, endScale).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    this@FeedbackFragment.view?.findViewById<View>(ViewIds.feedback_message_underline)?.scaleX = value
                }
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.feedback_message_label).visibility =
                    if (hasFocus) View.VISIBLE else View.INVISIBLE

            animator.duration = 250
            animator.start()
        }

        requireView().findViewById<EditText>(ViewIds.feedback_email).setAfterTextChanged {
            // The email counts as valid only when isValidEmail accepts the changed text.
            emailValid = it.isValidEmail()
            refreshSendState()
        }
        requireView().findViewById<EditText>(ViewIds.feedback_message).setAfterTextChanged {
            // The message needs at least 4 characters: "abcd" is accepted and "abc" is not.
            messageValid = it.length > 3
            refreshSendState()
        }
    }

    private var emailValid = false
    private var messageValid = false

    private fun refreshSendState() {
        sendButton?.isEnabled = emailValid && messageValid
    }

    private fun sendFeedback(email: String, message: String) {
        showProgressDialog(R.string.l_common_pleaseWait)
        // lifecycleScope cancels this coroutine when the fragment's lifecycle is destroyed.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val response = ConnectionManager.getCloudApi().sendFeedback(email, message)
                    // The upload URL is taken only when the response is non-null and has the key,
                    // so any other response skips the log upload.
                    val url = if (response != null && response.has("url_upload_logs")) {
                        response.optString("url_upload_logs")
                    } else null
                    // The server may ask for the app logs; upload them zipped to the returned URL
                    if (url != null) {
                        val logs = LogUtils.getLogFiles()
                        if (logs != null && logs.isNotEmpty()) {
                            // The zip file is named after the URL's last path segment; for
                            // example, ".../logs/a1.zip" gives "a1.zip".
                            val file = LogUtils.zipLogFiles(url.substringAfterLast('/'))
                            if (file != null) {
                                ConnectionManager.getCloudApi().uploadLog(url, file)
                                LogUtils.deleteZipFiles()
                            }
                        }
                    }
                }
                // Throws if the coroutine was cancelled during the IO work, so the success toast
                // and navigation are skipped.
                ensureActive()
                hideProgressDialog()
                Toasts.showSuccess(requireActivity(), getString(R.string.l_notification_thanksForFeedback))
                findNavController().navigateUp()
            }
            catch (e: NetworkException) {
                hideProgressDialog()
                Toasts.showOfflineError(requireActivity())
                e.printStackTrace()
            }
            catch (ex: Throwable) {
                hideProgressDialog()
                showError(ex)
                ex.printStackTrace()
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard whenever the screen pauses, for example when the user leaves the
        // app.
        ActivityUtils.hideKeyboardFromFocus(requireActivity())
    }
}
