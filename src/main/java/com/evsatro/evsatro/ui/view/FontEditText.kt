/*
 * An edit text with a custom font that drops focus on Back or on the Done action, and becomes
 * focusable again only when touched. Losing focus makes the view non-focusable and hides the soft
 * keyboard. The next press restores focusability and requests focus, provided the view was
 * focusable at construction and is enabled. While focused, the hint can be hidden and then
 * restored afterwards.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getTypefaceForStyle

open class FontEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    private var savedHint: CharSequence? = null
    /**
     * Read once during construction; the cursor is later shown only while focused and only if it
     * was visible at this point.
     */
    private val cursorVisibleByDefault = isCursorVisible
    /**
     * Records whether the view could take focus at all. onFocusChanged later clears isFocusable,
     * and the touch handler needs this value to decide whether to restore it.
     */
    private val focusableByTouch = isFocusable || isFocusableInTouchMode

    private var hideHintOnFocus = true
    private var clearFocusOnBack = true

    init {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        val arr = context.obtainStyledAttributes(attrs, ViewIds.Styleable.FontEditText)
        // Styleable indexes: 0 is clear focus on Back, 1 is the font name and 2 is hide hint on
        // focus; both flags default to true.
        val fontName = arr.getString(1)
        hideHintOnFocus = arr.getBoolean(2, true)
        clearFocusOnBack = arr.getBoolean(0, true)
        if (!fontName.isNullOrEmpty()) {
            loadFontFamily(fontName)
        }
        arr.recycle()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (!focused) {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                // Making the view non-focusable stops it from regaining focus without a touch.
                // This happens, together with hiding the keyboard, only when the input method
                // service is available.
                isFocusable = false
                imm.hideSoftInputFromWindow(windowToken, 0)
            }
        }
        if (hideHintOnFocus) {
            if (focused) {
                savedHint = hint
                hint = ""
            } else {
                // The saved hint is restored only when the current hint is the same empty-string
                // object set on focus; otherwise the current hint stays and the saved one is
                // dropped.
                if (hint === "") hint = savedHint
                savedHint = null
            }
        }
        // The cursor shows only while focused, and only if it was visible by default.
        isCursorVisible = cursorVisibleByDefault && focused
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // On press, restores the focusability removed on focus loss, then requests focus.
        if (event.action == MotionEvent.ACTION_DOWN && focusableByTouch && isEnabled) {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
        return super.onTouchEvent(event)
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here only when clearFocusOnBack is true. Otherwise the key passes on
        // to the keyboard and the activity as usual.
        return if (keyCode == KeyEvent.KEYCODE_BACK && clearFocusOnBack) {
            clearFocus()
            true
        } else super.onKeyPreIme(keyCode, event)
    }

    override fun onEditorAction(actionCode: Int) {
        // UNSPECIFIED or DONE clears focus, which hides the keyboard through onFocusChanged; the
        // action still reaches the superclass afterwards.
        if (actionCode == EditorInfo.IME_ACTION_UNSPECIFIED || actionCode == EditorInfo.IME_ACTION_DONE)
            clearFocus()
        super.onEditorAction(actionCode)
    }

    /**
     * Uses the same lookup as the other font views: the helper first, then a system typeface
     * created by name; returns whether a typeface was applied.
     */
    private fun loadFontFamily(fontFamily: String?): Boolean {
        if (!fontFamily.isNullOrEmpty()) {
            var typeface = getTypefaceForStyle(context, fontFamily)
            if (typeface == null) {
                typeface = if (getTypeface() != null) {
                    Typeface.create(fontFamily, getTypeface().style)
                } else {
                    Typeface.create(fontFamily, Typeface.NORMAL)
                }
            }
            if (typeface != null) {
                setTypeface(typeface)
                paintFlags = paintFlags or Paint.SUBPIXEL_TEXT_FLAG
                return true
            }
        }
        return false
    }

    companion object
}
