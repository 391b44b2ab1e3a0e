/*
 * Numeric keypad that passes taps on to a KeyboardListener and keeps no entered digits itself. All
 * ten digit buttons share one click listener, which turns the clicked view id into its label. The
 * delete and fingerprint buttons call onDelete and onFingerprint. While no listener is set, every
 * tap is ignored, and the fingerprint button can be hidden without shifting the layout.
 */
package com.evsatro.evsatro.ui.settings.security

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.evsatro.evsatro.R.ViewIds
import com.vestel.cloud.R

class VerifyPinKeyboardView
        constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    // Position i here must line up with label i in digitLabels, since the click handler uses one
    // index for both.
    private val digitIds = intArrayOf(
            R.id.digit0,
            R.id.digit1,
            R.id.digit2,
            R.id.digit3,
            R.id.digit4,
            R.id.digit5,
            R.id.digit6,
            R.id.digit7,
            R.id.digit8,
            R.id.digit9)
    private val digitLabels = arrayOf(
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9")
    private val digitClickListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View) {
            // The listener is attached only to these ids, so indexOf finds a valid index. Tapping
            // digit7, for example, gives index 7 and label "7".
            val digit = digitIds.indexOf(view.id)

            listener?.onDigit(digitLabels[digit])
        }
    }

    var listener: KeyboardListener? = null

    init {
        initViews()
    }

    private fun initViews() {
        val rootView = LayoutInflater.from(context).inflate(R.layout.security_verify_pin_keyboard_view, this, true)
        rootView.findViewById<FrameLayout>(ViewIds.button_delete).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                deleteDigit()
            }
        })
        rootView.findViewById<FrameLayout>(ViewIds.button_fingerprint).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                listener?.onFingerprint()
            }
        })
        for (id in digitIds) {
            rootView.findViewById<View>(id).setOnClickListener(digitClickListener)
        }
    }

    private fun deleteDigit() {
        listener?.onDelete()
    }

    // INVISIBLE rather than GONE keeps the button's space, so the other keys stay in place.
    fun setFingerprintVisible(visible: Boolean) {
        findViewById<FrameLayout>(ViewIds.button_fingerprint).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    // The keypad reports raw key events only; the receiver keeps the entered digits and decides
    // what to do with them.
    interface KeyboardListener {
        fun onDigit(digit: String)
        fun onDelete()
        fun onFingerprint()
    }
}
