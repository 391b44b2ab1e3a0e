/*
 * Builds, shows and styles Material alert dialogs for messages, custom views, yes/no and
 * three-button choices, file renaming and progress. Each show method first resolves an active
 * context through ActivityUtils. It shows nothing when that context is not an Activity;
 * showMessageDialog shows a toast in that case. A dialog is built with MaterialAlertDialogBuilder
 * and shown, and only then passed to styleDialogTitle and styleButton, because AlertDialog creates
 * its title and button views when it is created. The progress dialog is stored in currentDialog,
 * which reads and writes a field on the App instance, so every caller sees the same stored dialog.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.text.Spanned
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.DialogTitle
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.ActivityUtils
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.getColor
import com.evsatro.evsatro.tool.getTypefaceForStyle
import com.evsatro.evsatro.tool.showToast
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isActivityAlive
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.vestel.cloud.R

@Suppress("SpellCheckingInspection")
object DialogHelper {

    /**
     * The negative button calls onCancel. In showViewDialog and showYesNoDialog, any dismiss that
     * did not come from a button also calls onCancel, so a back press or outside tap counts as a
     * cancel.
     */
    interface DialogCallback {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * Each method matches one button of showThreeButtonDialog. Nothing is called when that dialog
     * is dismissed without a button.
     */
    interface ListDialogListener {
        fun onPositive()
        fun onNeutral()
        fun onNegative()
    }

    /**
     * Caps the progress dialog width: 256 dp is converted to pixels once, on first use.
     * LazyThreadSafetyMode.NONE does no locking, so this is only read from one thread.
     */
    private val maxWidth by lazy(LazyThreadSafetyMode.NONE) {
        256.dpToPx()
    }

    /**
     * No backing field here: this is App's loggingOutDialog, so writing it replaces whatever
     * dialog the App instance holds. showProgressDialog writes it on every call.
     */
    var currentDialog: AlertDialog?
        get() {
            return App.getInstance().loggingOutDialog
        }
        set(dialog) {
            App.getInstance().loggingOutDialog = dialog
        }

    @JvmStatic
    fun showMessageDialog(
        context: Context?,
        title: String?,
        text: String? = null,
        btnTitleResId: Int = R.string.a_common_ok,
        callback: (() -> Unit)? = null,
    ): AlertDialog? {
        val ctx = ActivityUtils.getActiveContext(context)
        if (ctx == null) return null
        // A non-Activity context cannot host a dialog, so a toast shows the title, or the text
        // when the title is null.
        if (ctx !is Activity) {
            showToast(title ?: text)
            return null
        }

        val builder = MaterialAlertDialogBuilder(ctx, R.style.RoundedAlertDialogStyle)
        val inflater = LayoutInflater.from(ctx)
        val view = inflater.inflate(R.layout.dialog_message, null) as View
        val textView = view.findViewById<TextView>(R.id.text)
        // The title argument fills the body text view and the text argument becomes the header
        // title. With a null or empty title, no dialog is shown and null is returned.
        if (title != null && title.isNotEmpty()) {
            textView.text = title
            builder.setView(view)
            // With no header title the body takes the no-title top margin. For example,
            // showMessageDialog(ctx, "Saved") shows only "Saved" in the body.
            val topMargin = if (text == null || text.isEmpty()) {
                ctx.resources.getDimension(R.dimen.dialog_body_no_title_top_margin).toInt()
            } else {
                builder.setTitle(text)
                ctx.resources.getDimension(R.dimen.dialog_body_margin_vertical).toInt()
            }
            // This cast requires the text view's parent in dialog_message to be a LinearLayout;
            // otherwise it throws ClassCastException.
            val params = textView.layoutParams as LinearLayout.LayoutParams
            params.topMargin = topMargin
            textView.layoutParams = params
            builder.setPositiveButton(btnTitleResId, { _: DialogInterface, _: Int ->
                callback?.invoke()
            })
            val dialog = builder.show()
            styleDialogTitle(ctx, dialog)
            styleButton(ctx, dialog.getButton(AlertDialog.BUTTON_POSITIVE))
            return dialog
        }
        return null
    }

    @JvmStatic
    fun showViewDialog(
        context: Context?,
        customView: View?,
        title: String? = null,
        okTitleResId: Int = R.string.a_common_ok,
        cancelTitleResId: Int = R.string.a_common_cancel,
        callback: DialogCallback? = null,
        cancelable: Boolean = true,
    ): AlertDialog? {
        // The safe cast turns a missing or non-Activity context into null, so nothing is shown.
        val activity = ActivityUtils.getActiveContext(context) as? Activity
        if (activity == null) return null

        val builder = MaterialAlertDialogBuilder(activity, R.style.RoundedAlertDialogStyle)
        // After addView, the FrameLayout gives customView FrameLayout.LayoutParams, which the cast
        // below depends on. customView must not already have a parent, or addView throws.
        val viewContainer = FrameLayout(activity)
        // Either button sets this flag, which lets the dismiss listener tell a button close from
        // any other close.
        var buttonClicked = false
        if (title != null && title.isNotEmpty()) {
            builder.setTitle(title)
        }
        if (customView != null) {
            viewContainer.addView(customView)
            builder.setView(viewContainer)
            val params = customView.layoutParams as FrameLayout.LayoutParams
            // The 15 dp bottom margin is added only when both title ids are 0. A title id of 0
            // leaves that button out.
            if (okTitleResId == 0 && cancelTitleResId == 0) {
                params.bottomMargin = 15.dpToPx()
            }
            customView.layoutParams = params
        }
        builder.setCancelable(cancelable)
        if (okTitleResId != 0) {
            builder.setPositiveButton(okTitleResId, { _: DialogInterface, _: Int ->
                buttonClicked = true
                callback?.onConfirm()
            })
        }
        if (cancelTitleResId != 0) {
            builder.setNegativeButton(cancelTitleResId, { _: DialogInterface, _: Int ->
                callback?.onCancel()
                buttonClicked = true
            })
        }

        // onDismiss also fires after either button, so `cancel` is only called if neither was clicked
        builder.setOnDismissListener {
            if (!buttonClicked) callback?.onCancel()
        }
        val dialog = builder.show()

        styleDialogTitle(activity, dialog)
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        return dialog
    }

    /**
     * Unlike the other choice dialogs, this one has no dismiss listener, so closing by back press
     * calls no listener method. With an empty title the body view is never attached, but its
     * margin is still set.
     */
    fun showThreeButtonDialog(
        context: Context?,
        title: String?,
        text: String?,
        negativeTitleResId: Int,
        positiveTitleResId: Int,
        neutralTitleResId: Int,
        listener: ListDialogListener?,
    ): AlertDialog? {
        val activity = ActivityUtils.getActiveContext(context) as? Activity
        if (activity == null) return null

        val builder = MaterialAlertDialogBuilder(activity, R.style.RoundedAlertDialogStyle)
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_message, null) as View
        val textView = view.findViewById<TextView>(R.id.text)
        if (title != null && title.isNotEmpty()) {
            textView.text = title
            builder.setView(view)
        }
        val topMargin = if (text == null || text.isEmpty()) {
            activity.resources
                .getDimension(R.dimen.dialog_body_no_title_top_margin)
                .toInt()
        } else {
            builder.setTitle(text)
            activity.resources
                .getDimension(R.dimen.dialog_body_margin_vertical)
                .toInt()
        }
        val params = textView.layoutParams as LinearLayout.LayoutParams
        params.topMargin = topMargin
        textView.layoutParams = params

        // A title id of 0 leaves that button out; any mix of the three can appear.
        if (negativeTitleResId != 0) builder.setNegativeButton(
            negativeTitleResId,
            { _: DialogInterface, _: Int -> listener?.onNegative() }
        )
        if (positiveTitleResId != 0) builder.setPositiveButton(
            positiveTitleResId,
            { _: DialogInterface, _: Int -> listener?.onPositive() }
        )
        if (neutralTitleResId != 0) builder.setNeutralButton(
            neutralTitleResId,
            { _: DialogInterface, _: Int -> listener?.onNeutral() }
        )
        val dialog = builder.show()

        styleDialogTitle(activity, dialog)
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        return dialog
    }

    /**
     * Lays out title and text as showYesNoDialog's siblings do. Its cancel reporting matches
     * showViewDialog.
     */
    @JvmStatic
    fun showYesNoDialog(
        context: Context?,
        title: String?,
        text: String? = null,
        yesTitleResId: Int = R.string.a_common_yes,
        noTitleResId: Int = R.string.a_common_no,
        callback: DialogCallback? = null,
        cancelable: Boolean = true,
    ): AlertDialog? {
        val activity = ActivityUtils.getActiveContext(context) as? Activity
        if (activity == null) return null

        val builder = MaterialAlertDialogBuilder(activity, R.style.RoundedAlertDialogStyle)
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_message, null) as View
        val textView = view.findViewById<TextView>(R.id.text)
        var buttonClicked = false
        builder.setCancelable(cancelable)
        if (title != null && title.isNotEmpty()) {
            textView.text = title
            builder.setView(view)
        }
        val topMargin = if (text == null || text.isEmpty()) {
            activity.resources
                .getDimension(R.dimen.dialog_body_no_title_top_margin)
                .toInt()
        } else {
            builder.setTitle(text)
            activity.resources
                .getDimension(R.dimen.dialog_body_margin_vertical)
                .toInt()
        }
        val params = textView.layoutParams as LinearLayout.LayoutParams
        params.topMargin = topMargin
        textView.layoutParams = params
        if (yesTitleResId != 0) builder.setPositiveButton(
            yesTitleResId,
            { _: DialogInterface, _: Int ->
                buttonClicked = true
                callback?.onConfirm()
            }
        )
        if (noTitleResId != 0) builder.setNegativeButton(
            noTitleResId,
            { _: DialogInterface, _: Int ->
                callback?.onCancel()
                buttonClicked = true
            }
        )
        // onDismiss also fires after either button, so `cancel` is only called if neither was clicked
        builder.setOnDismissListener {
            if (!buttonClicked) callback?.onCancel()
        }
        val dialog = builder.show()

        styleDialogTitle(activity, dialog)
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        return dialog
    }

    /**
     * Returns nothing. The result reaches the caller only through callback, after the keyboard is
     * hidden.
     */
    fun showRenameDialog(
        activity: Activity?,
        initialValue: String?,
        titleId: Int = R.string.l_files_enterNewName,
        okTitleId: Int = R.string.a_common_rename,
        cancelTitleId: Int = R.string.a_common_cancel,
        callback: NameInputCallback?,
    ) {
        if (!isActivityAlive(activity)) return
        val builder = MaterialAlertDialogBuilder(activity!!, R.style.RoundedAlertDialogStyle)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null)
        val inputView: EditText = view.findViewById<EditText>(R.id.input)
        // Shared by the OK button and the keyboard Done action. Surrounding whitespace is trimmed,
        // so "  a.txt " is submitted as "a.txt", and blank input is submitted as "".
        val completion = Runnable {
            MiscUtils.hideKeyboardForFields(inputView)
            callback?.onTextSubmitted(inputView.text.trim().toString())
        }
        builder.setTitle(titleId)
        builder.setPositiveButton(
            okTitleId,
            { _: DialogInterface?, _: Int -> completion.run() })
        builder.setNegativeButton(
            cancelTitleId,
            { _: DialogInterface?, _: Int -> hideKeyboard(inputView) })
        if (initialValue != null && initialValue.isNotEmpty()) {
            inputView.setText(initialValue)
            // Selects the base name up to the first dot, so typing replaces it and keeps the
            // extension. "photo.jpg" selects "photo", and "archive.tar.gz" selects only "archive".
            // A name with no dot is fully selected.
            val dotIndex = initialValue.indexOf('.')
            if (dotIndex >= 0) {
                inputView.setSelection(0, dotIndex)
            } else {
                inputView.selectAll()
            }
        }
        builder.setView(view)
        // The dialog is created without being shown, so the soft input mode is set on its window
        // before it appears.
        val dialog: AlertDialog = builder.create()
        prepareInputFocus(dialog, inputView)
        dialog.show()
        // Set after show, so the keyboard is hidden however the dialog closes.
        dialog.setOnDismissListener { hideKeyboard(inputView) }
        styleDialogTitle(activity, dialog)
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        styleButton(activity, dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        // The filters are set after setText, so they do not filter or truncate initialValue; they
        // apply only to later edits.
        val maxTextSizeFilter = InputFilter.LengthFilter(255)
        // Drops typed characters that are not allowed in file names
        val specialCharactersFilter = InputFilter { source: CharSequence?, start: Int, end: Int, _: Spanned?, _: Int, _: Int ->
            val inserted = source?.subSequence(start, end)
            // For example, pasting "a/b:c" inserts "abc".
            if (inserted != null && inserted.any { it in "\\:?*<>\"|/" }) inserted.filterNot { it in "\\:?*<>\"|/" } else null
        }
        // Returning the inserted text without those characters replaces it and null keeps it. The length filter runs first.
        inputView.filters = arrayOf(maxTextSizeFilter, specialCharactersFilter)
        // Done dismisses the dialog, which hides the keyboard, and then submits just as OK would.
        // Returning true consumes the action; other actions fall through to default handling.
        inputView.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.dismiss()
                completion.run()
                return@setOnEditorActionListener true
            }
            false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showProgressDialog(
        context: Context?,
        text: String?,
        isIndeterminate: Boolean = true,
    ): AlertDialog? {
        val activity = ActivityUtils.getActiveContext(context) as? Activity
        if (activity == null) return null

        // The dialog cannot be cancelled by the user, so the caller must dismiss it, through the
        // returned dialog or currentDialog.
        val builder = MaterialAlertDialogBuilder(activity, R.style.ProgressAlertDialogStyle)
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_progress, null)
        view.findViewById<CircularProgressBar>(ViewIds.progressBar).isIndeterminate = isIndeterminate
        view.findViewById<AppCompatTextView>(ViewIds.progressText).text = text
        // The text view is hidden when the text is null or empty, leaving only the progress bar.
        view.findViewById<AppCompatTextView>(ViewIds.progressText).setVisible(
            !view.findViewById<AppCompatTextView>(ViewIds.progressText).text.isNullOrEmpty()
        )
        builder.setView(view)
        builder.setCancelable(false)
        val dialog: AlertDialog = builder.show()
        // Overwrites currentDialog without dismissing any dialog already stored there.
        currentDialog = sizeProgressDialog(dialog, view)
        return currentDialog
    }

    /**
     * With a null view, falls back to dialog_progress_layout inside the dialog. If neither is
     * found, the dialog is returned unsized.
     */
    fun sizeProgressDialog(dialog: AlertDialog, view: View?): AlertDialog {
        val v = view ?: dialog.findViewById<View>(R.id.dialog_progress_layout)
        if (v == null) return dialog
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // The view is measured unconstrained, and its width plus 60 dp is capped at maxWidth. At
        // density 2, content of 300 px gives min(512, 420) = 420, and content of 450 px gives 512.
        val width = maxWidth.coerceAtMost(v.measuredWidth + 60.dpToPx())
        dialog.window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        return dialog
    }

    @JvmStatic
    fun styleButton(context: Context, btn: Button) {
        btn.setTextColor(getColor(R.color.accent_normal))
        val typeface = getTypefaceForStyle(context, context.getString(R.string.font_dialog_btn))
        btn.setTypeface(typeface)
        val textSize = context.resources.getDimension(R.dimen.dialog_btn_text_size)
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    @JvmStatic
    fun styleDialogTitle(context: Context, dialog: AlertDialog) {
        val view = dialog.findViewById<DialogTitle>(R.id.alertTitle)
        if (view != null && !view.text.isNullOrEmpty()) {
            view.setTextColor(getColor(R.color.dialog_title))
            val typeface = getTypefaceForStyle(context, context.getString(R.string.font_dialog_title))
            view.setTypeface(typeface)
            val textSize = context.resources.getDimension(R.dimen.dialog_title_text_size)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
    }

    private fun prepareInputFocus(dialog: AlertDialog?, editText: EditText?) {
        if (dialog != null && editText != null) {
            // Asks for the keyboard once the window gains focus. requestFocus puts the caret in
            // the input field.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            editText.requestFocus()
        }
    }

    private fun hideKeyboard(view: View?) {
        if (view == null) return
        // Hides the keyboard using the window token of the given view.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * showRenameDialog always passes a trimmed, non-null string, which may be empty.
     */
    interface NameInputCallback {
        fun onTextSubmitted(text: String?)
    }
}
