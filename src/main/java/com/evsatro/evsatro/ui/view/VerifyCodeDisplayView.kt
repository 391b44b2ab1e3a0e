/*
 * Shows a verification code one character per TextView across six child views. Setting value keeps
 * at most maxLength characters and redraws, and refreshDigits fills each view from values or
 * blanks it. digitViews stays empty until onFinishInflate looks the views up, so nothing is drawn
 * before inflation completes.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.vestel.cloud.R

class VerifyCodeDisplayView(context: Context, att: AttributeSet) : LinearLayout(context, att) {

    private val digitViews = ArrayList<TextView>()
    private val values = ArrayList<String>()
    private var maxLength = 6

    override fun onFinishInflate() {
        super.onFinishInflate()
        digitIds.forEach {
            digitViews.add(findViewById(it))
        }
        refreshDigits()
    }

    private val digitIds = intArrayOf(
        R.id.digit1,
        R.id.digit2,
        R.id.digit3,
        R.id.digit4,
        R.id.digit5,
        R.id.digit6
    )

    var value: String
        get() = values.joinToString("")
        set(value) {
            values.clear()
            // Extra characters are skipped, not rejected: with maxLength 6, setting "1234567"
            // stores "123456", which the getter then returns.
            value.forEachIndexed { index, c ->
                if (index >= maxLength) return@forEachIndexed
                values.add(c.toString())
            }
            refreshDigits()
        }

    private fun refreshDigits() {
        digitViews.forEachIndexed { index, textView ->
            if (index >= maxLength) {
                textView.text = ""
            } else {
                if (index >= values.size)
                    textView.text = ""
                else
                    textView.text = values[index]
            }
        }

    }
}
