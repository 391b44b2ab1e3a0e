package com.evsatro.evsatro.ui.view

/** What VerifyCodeKeyboardView reports: a digit key's label, or the backspace key. */
interface VerifyCodeKeyboardListener {
    fun onDigitClick(digit: String)
    fun onBackspaceClick()
}
