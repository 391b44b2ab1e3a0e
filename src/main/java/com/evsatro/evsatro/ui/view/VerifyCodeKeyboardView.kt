/*
 * Number pad for a verification code: after inflation it wires ten digit keys and a backspace
 * button to listener. A digit key reports its own displayed text, so the label in the layout
 * decides the digit sent. listener can be set or replaced at any time, and clicks while it is null
 * are dropped.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.vestel.cloud.R

class VerifyCodeKeyboardView(context: Context, att: AttributeSet) : LinearLayout(context, att) {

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
        R.id.digit9
    )

    private val keyClickListener = OnClickListener {
        // Assumes every digit id is a TextView; any other view type throws ClassCastException on
        // click.
        val digit = (it as TextView).text.toString()
        listener?.onDigitClick(digit)
    }

    private var backspaceButton: View? = null

    var listener: VerifyCodeKeyboardListener? = null

    private fun notifyListener() {
        listener?.onBackspaceClick()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        backspaceButton = findViewById(R.id.button_backspace)

        digitIds.forEach {
            // A digit id missing from the layout makes this call fail during inflation.
            findViewById<View>(it).setOnClickListener(keyClickListener)
        }

        backspaceButton?.setOnClickListener { notifyListener() }
    }
}
