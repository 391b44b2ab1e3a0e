/*
 * A bottom sheet base class that reads a "full_screen" argument in onCreate and applies the
 * full-screen window flag once the view exists. Subclasses close the sheet through
 * dismissWithCallback, which runs the given callback and then dismisses. onDismiss calls the
 * onDismissed hook only when no callback was passed, so the two paths do not both fire.
 */
package com.evsatro.evsatro.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    companion object

    private var hasCallback = false
    private var fullScreen = false
    protected val isFullScreen get() = fullScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle or a missing key both give false.
        fullScreen = arguments?.getBoolean("full_screen", false) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (fullScreen) dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    protected fun dismissWithCallback(callback: (() -> Unit)?) {
        // This is set before dismiss() so that onDismiss sees it. Nothing resets it, so once it is
        // true, later dismissals of this instance skip onDismissed.
        hasCallback = callback != null
        callback?.invoke()
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!hasCallback) {
            onDismissed()
        }
    }

    protected open fun onDismissed() {}

    override fun onStart() {
        super.onStart()
    }
}
