/*
 * A button that reads two custom attributes at inflation: a flag to parse its text as HTML, and a
 * font family name. The font is looked up with getTypefaceForStyle first. If that returns null, a
 * system typeface is created from the name, keeping the current style when a typeface is already
 * set.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Html
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getTypefaceForStyle

class FontButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    init {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        val arr = context.obtainStyledAttributes(attrs, ViewIds.Styleable.FontButton)
        // Index 1 of the FontButton styleable is the HTML flag and index 0 the font name; these
        // indexes must follow that styleable's attribute order.
        val htmlText = arr.getBoolean(1, false)
        if (htmlText) {
            text = Html.fromHtml(text.toString())
        }
        val fontName = arr.getString(0)
        if (!fontName.isNullOrEmpty()) {
            loadFontFamily(fontName)
        }
        // recycle returns the TypedArray for reuse, so it must come after the last read.
        arr.recycle()
    }

    /**
     * Returns true once a typeface is applied and false for a null or empty name. It is public so
     * other views, such as ProgressButtonSecondary, can set the font later.
     */
    fun loadFontFamily(fontFamily: String?): Boolean {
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
                // The subpixel flag is OR'ed into the existing paint flags rather than replacing
                // them.
                paintFlags = paintFlags or Paint.SUBPIXEL_TEXT_FLAG
                return true
            }
        }
        return false
    }

}
