/*
 * A frame that inflates a button and a progress bar and switches between them. Setting inProgress
 * shows the bar, blanks the button label and blocks clicks; clearing it brings back the label kept
 * in text. Setting disabled only turns the button off. The frame intercepts touches itself and
 * forwards them to the inner button while it is neither disabled nor in progress.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.utils.setVisible
import com.vestel.cloud.R

class ProgressButtonSecondary constructor(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {

    var onProgressChanged: ((inProgress: Boolean) -> Unit)? = null

    var inProgress = false
        set(value) {
            field = value
            isEnabled = !value
            findViewById<ProgressBar>(ViewIds.Id.progressBar)?.setVisible(value)
            findViewById<FontButton>(ViewIds.Id.progressButton)?.isClickable = !value
            // The label comes from the text property, not from the button, so it survives being
            // blanked; e.g. with text "Save", setting inProgress true then false shows "" and then
            // "Save".
            findViewById<FontButton>(ViewIds.Id.progressButton)?.text = if (value) "" else text
            onProgressChanged?.invoke(value)
        }

    var disabled = false
        set(value) {
            field = value
            isEnabled = !value
            findViewById<FontButton>(ViewIds.Id.progressButton)?.isEnabled = !disabled
        }

    var text: String? = null
        set(value) {
            field = value
            // While in progress the label is only stored; it is shown once inProgress turns false.
            if (!inProgress) findViewById<FontButton>(ViewIds.Id.progressButton)?.text = field
        }

    init {
        // Inflation must come before the attribute reads, because each setter looks up the child
        // views.
        inflate(context, R.layout.progress_button_secondary, this)

        val arr = context.obtainStyledAttributes(attrs, ViewIds.Styleable.ProgressButtonSecondary)

        try {
            arr.getString(1)?.let {
                if (it.isNotEmpty()) findViewById<FontButton>(ViewIds.Id.progressButton).loadFontFamily(it)
            }
            // Order matters: text is set before inProgress, so a button that starts in progress
            // still has a label to restore.
            text = arr.getString(3)
            disabled = arr.getBoolean(0, false)
            inProgress = arr.getBoolean(2, false)
        } finally {
            arr.recycle()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!disabled && !inProgress) {
            findViewById<FontButton>(ViewIds.Id.progressButton)?.onTouchEvent(ev)
        }
        // Returning true while usable keeps the gesture at this frame, which is why events are
        // forwarded to the button above.
        return isEnabled && !disabled && !inProgress
    }

}
