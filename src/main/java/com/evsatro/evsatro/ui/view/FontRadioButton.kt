/*
 * A radio button whose font family comes from a layout attribute. At construction it reads the
 * font name at index 0 of its styleable and applies a typeface if the name is non-empty. It tries
 * getTypefaceForStyle first, then creates a system typeface by name, using the current style or
 * NORMAL.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getTypefaceForStyle

class FontRadioButton(context: Context, attrs: AttributeSet?) : AppCompatRadioButton(context, attrs) {

    init {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        val arr = context.obtainStyledAttributes(attrs, ViewIds.Styleable.FontRadioButton)
        val fontName = arr.getString(0)
        if (!fontName.isNullOrEmpty()) {
            loadFontFamily(fontName)
        }
        // Recycled after the single read so the TypedArray can be reused.
        arr.recycle()
    }

    private fun loadFontFamily(fontFamily: String?): Boolean {
        if (!fontFamily.isNullOrEmpty()) {
            var typeface = getTypefaceForStyle(context, fontFamily)
            if (typeface == null) {
                typeface = if (this.typeface != null) {
                    Typeface.create(fontFamily, this.typeface.style)
                } else {
                    Typeface.create(fontFamily, Typeface.NORMAL)
                }
            }
            if (typeface != null) {
                setTypeface(typeface)
                // The subpixel flag is OR'ed in, keeping the other paint flags; the caller ignores
                // the Boolean result.
                paintFlags = paintFlags or Paint.SUBPIXEL_TEXT_FLAG
                return true
            }
        }
        return false
    }
}
