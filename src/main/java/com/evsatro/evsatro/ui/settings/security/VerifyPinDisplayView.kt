/*
 * Four-dot PIN indicator that stores up to four digit strings and shows how many have been
 * entered. addDigit and deleteLast change the list and return whether they did anything. clear
 * empties it and switches the empty dots to the error image until the next addDigit. The caller
 * checks isComplete and then reads the PIN with getValue.
 */
package com.evsatro.evsatro.ui.settings.security

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.vestel.cloud.R

class VerifyPinDisplayView
        constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val dotViews = mutableListOf<ImageView>()
    // This order decides which dot fills first, and dotViews follows it.
    private val digitIds = intArrayOf(
            R.id.digit1,
            R.id.digit2,
            R.id.digit3,
            R.id.digit4)
    private val enteredDigits = mutableListOf<String>()
    // Set only by clear and reset by addDigit, so deleteLast leaves the error look as it is.
    private var showError: Boolean = false

    init {
        initViews()
    }

    private fun initViews() {
        val rootView = LayoutInflater.from(context).inflate(R.layout.security_verify_pin_display_view, this, true)
        for (id in digitIds) {
            dotViews.add(rootView.findViewById(id) as ImageView)
        }
    }

    // Sets the initial images, all empty, once the layout is in place.
    override fun onFinishInflate() {
        super.onFinishInflate()
        refreshDots()
    }

    fun deleteLast(): Boolean {
        if (enteredDigits.isEmpty()) return false
        enteredDigits.removeAt(enteredDigits.size - 1)
        refreshDots()
        return true
    }

    fun addDigit(digit: String): Boolean {
        // A fifth digit is refused; the false return tells the caller nothing changed.
        if (enteredDigits.size >= 4) return false
        showError = false
        enteredDigits.add(digit)
        refreshDots()
        return true
    }

    fun clear() {
        enteredDigits.clear()
        // Unlike deleteLast, clearing marks an error. After a wrong PIN, all four dots show the
        // error image.
        showError = true
        refreshDots()
    }

    fun isComplete(): Boolean {
        return enteredDigits.size == 4
    }

    fun getValue(): String {
        return enteredDigits.joinToString("")
    }

    private fun refreshDots() {
        // With 2 digits entered, dots 0 and 1 are solid, and dots 2 and 3 show the empty or error
        // image.
        for ((i, dotView) in dotViews.withIndex()) {
            if (i < enteredDigits.size) {
                dotView.setImageResource(R.drawable.security_pin_solid)
            } else {
                dotView.setImageResource(if (showError) R.drawable.security_pin_error else R.drawable.security_pin_empty)
            }
        }
    }

    companion object
}
